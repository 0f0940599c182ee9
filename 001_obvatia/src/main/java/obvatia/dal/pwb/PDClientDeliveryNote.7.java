package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Database access for client delivery notes (batch date updates, lookups, invoicing
 * selections, sort device updates, special charge quantities and invoice numbers).
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
    implements IPDClientDeliveryNote {

  /**
   * Sets the delivery date on every client delivery note of the batch, stamped with the
   * transaction's user and the current time. Errors go to ExceptionHandlerServer and are not
   * rethrown here.
   */
  @Override
  public void updateDelDateInBatch(Transaction trans, long batchID, Date newDate)
    throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      // with the residential module the delivery date is also set on the packing note
      String sqlStatement = " update CLIENTDELIVERYNOTE "
          + "    set DELIVERYDATE  = ?, "
          + "        SYSTEMUSER_ID = ?, "
          + "        TIMESTAMP     = ? "
          + "  where BATCH_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, newDate);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, batchID);
      stmt.executeUpdate();

      // If the module lookup fails, the error is logged and the method behaves as if the module
      // were absent, so only the delivery notes are updated.
      boolean hasRESIDENTDELNOTE = false;
      try {
        hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
      if (hasRESIDENTDELNOTE) {
        // The first statement is closed before the variable is reused, because only the last
        // statement assigned is closed in the finally block.
        stmt.close();
        // The subquery must return at most one packing note per batch, otherwise the database
        // rejects the scalar comparison.
        sqlStatement = " update PACKINGNOTE PN "
            + "    set PN.DELIVERYDATE = ?, "
            + "        PN.SYSTEMUSER_ID = ?, "
            + "        PN.TIMESTAMP = ? "
            + "  where PN.PACKINGNOTE_ID = "
            + "       (SELECT CDN.PACKINGNOTE_ID "
            + "          FROM CLIENTDELIVERYNOTE CDN "
            + "         WHERE CDN.BATCH_ID = ?) ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setDate(1, newDate);
        stmt.setLong(2, trans.getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, batchID);
        stmt.executeUpdate();
      }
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

  /**
   * Returns the earliest delivery date of the batch. An aggregate always yields one row, so a
   * batch without notes gives a null date rather than the early null return. On error it returns
   * null after handling.
   */
  @Override
  public Date getMinDeliveryDateInBatch(Transaction trans, long batchID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date date;
    try {
      String sqlStatement = " select min(DELIVERYDATE) "
          + "from CLIENTDELIVERYNOTE "
          + "  where Batch_Id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return null;
      }
      date = rs.getDate(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return date;
  }

  @Override
  public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(Transaction trans, long clientID)
    throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DTOClientDeliveryNoteForWeb> al = null;

    //set history length - read from settings
    int clientDelNoteHistory = 13;
    try {
      // If the setting cannot be read, the default of 13 weeks is kept.
      clientDelNoteHistory = AppServer.getIntSettingValue("CLIENTDELNOTEHISTORY");
    } catch (Exception ex) {
      clientDelNoteHistory = 13;
    }

    try {

      String sqlStatement = "select cdl.clientdeliverynote_id, \n"
          + "       cdl.clientdeliverynotenumber, \n"
          + "       cdl.deliverydate, \n"
          + "       cdl.remark, \n"
          + "       (select wcd.description \n"
          + "          from weighingcategory_desc wcd \n"
          + "         where wcd.language_id = ? \n"
          + "           and wcd.weighingcategory_id = cdl.weighingcategory_link_id), \n"
          + "       cdl.grossweight, \n"
          + "       cdl.tareweight, \n"
          + "				(select sum(cdnl.qtyscannedout + cdnl.qtycountedout) from clientdeliverynoteline cdnl where cdnl.clientdeliverinote_id = cdl.clientdeliverynote_id)\n"
          + "  from clientdeliverynote cdl \n"
          + " where cdl.client_link_id = ? \n"
          + "  and cdl.deliverydate > ? "
          + " order by cdl.clientdeliverynotenumber desc";
      stmt = con.prepareStatement(sqlStatement);

      long languageID = this.getSession().getCurrentLanguage().getID();
      stmt.setLong(1, languageID);
      stmt.setLong(2, clientID);
      // The cutoff is the first day of the current week moved back by the history length in weeks.
      // With the default of 13 it is 13 * -7 = -91 days. Notes dated exactly on the cutoff are
      // excluded because the comparison is strictly greater.
      Date deliveryDate = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(new Date(System.
                                                                                        currentTimeMillis())),
                                                  (clientDelNoteHistory * -7));
      stmt.setDate(3, deliveryDate);

      rs = stmt.executeQuery();
      DTOClientDeliveryNoteForWeb cdl = null;
      // The fetch size only serves as an initial capacity hint. The list may be null if an error
      // occurs before this line.
      al = new ArrayList<DTOClientDeliveryNoteForWeb>(rs.getFetchSize());
      int index = -1;
      while (rs.next()) {
        index = 1;

        cdl = new DTOClientDeliveryNoteForWeb(rs.getLong(index++)); //id
        cdl.setNoteNumber(rs.getLong(index++));
        cdl.setDeliveryDate(rs.getDate(index++));
        cdl.setRemark(rs.getString(index++));
        // Column 5 holds the weighing category description in the current session language, stored
        // through the weight sequence setter.
        cdl.setWeightSequenceNumber(rs.getString(index++));
        cdl.setGrossWeight(rs.getDouble(index++));
        cdl.setTareWeight(rs.getDouble(index++));
        // Column 8 is the sum of scanned and counted outgoing quantities. A note without lines
        // gives SQL null, which getInt reads as 0.
        cdl.setQuantityOut(rs.getInt(index++));
        al.add(cdl);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Finds delivery notes in the given batches that still have lines without an invoice line and
   * whose client bills directly (invoice type 1). Notes for this business unit or for no invoice
   * business unit are included. Batch IDs are sent in chunks of up to 1000 bind values per query,
   * the usual IN-list limit, and the results of all chunks are appended in order. Returns null on
   * error.
   */
  @Override
  public ArrayList getClientDelNotesForDirectInvoice(Transaction trans,
                                                     long businessUnitID,
                                                     ArrayList batches) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNote> al = new ArrayList<ClientDeliveryNote>();
    String sqlStatement = null;
    try {
      if (batches != null && batches.size() > 0) {
        int nrBatches = batches.size();
        int j = 0;
        Iterator itVar = batches.iterator();
        // A second iterator over the same list binds the IDs in the order in which their
        // placeholders were appended. Both iterators must advance together, or the values would
        // shift against the placeholders.
        Iterator itValue = batches.iterator();
        while (itVar.hasNext() && nrBatches > 0) {
          // j is 0 at the start of each chunk, so a new statement is built. The previous result
          // set and statement are closed first.
          if (j % 1000 == 0) {
            DbUtils.close(rs, stmt);
            sqlStatement = "select distinct cdn.clientdeliverynote_id, b.batch_id, cdn.customer_link_id, cdn.client_link_id, cdn.processbusinessunit_id, cdn.packingnote_id "
                + " from batch b, clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientdeliverynoteline cdnl "
                + "where (cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and "
// get unbilled for Direct invoices
                + "        cic.clientinvoicetype = 1 and "
                + "        cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "
                + "       cdn.client_link_id = cbi.client_id and "
                + "        b.batch_id = cdn.batch_id and "
                + "       cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id and "
                + "       nvl(cdnl.invoiceline_id, 0) = 0 and "
                + "        b.batch_id in (? ";
            j++;
          }
          itVar.next();
          if (nrBatches != 1) {
            sqlStatement += ", ? ";
            j++;
          }
          // A chunk is run when all remaining IDs have placeholders, or when 1000 have been
          // reached.
          if (j != 0 && ( (nrBatches < 1000 && j == nrBatches) || (j % 1000 == 0))) {
            sqlStatement += ")  order by 3";

            if (logger.isDebugEnabled()) {
              logger.debug("sqlStatement = " + sqlStatement);
            }
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The business unit is parameter 1, so the batch IDs start at index 2.
            stmt.setLong(index++, businessUnitID);
            for (int i = 0; i < j; i++) {
              long batchID = ( (Batch) itValue.next()).getID();
              stmt.setLong(index++, batchID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
              ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1)); //id 1
              cdn.setBatch(new Batch(rs.getLong(2))); //batch id - 2
              cdn.setCustomer(new Customer(rs.getLong(3))); //customer id - 3
              cdn.setClient(new Client(rs.getLong(4))); //client id - 4
              cdn.setProcessBU(new BusinessUnit(rs.getLong(5))); //processBU 5
              al.add(cdn);
            }
            // The IDs just bound are removed from the remaining count, and j is reset so the next
            // chunk starts a fresh statement.
            nrBatches -= j;
            j = 0;
          }
        }
      }
      DbUtils.close(rs, stmt);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Loads closed, weighed delivery notes for the given IDs together with their client invoice
   * category, chunked into 1000 IDs per query like the batch lookup. Unless tgForecastGen is set,
   * the rows are locked for the rest of the transaction. SQL Server uses a table hint, which must
   * follow the table name, and Oracle uses "for update", which must follow the where clause.
   * Results are ordered by delivery date, newest first, within each chunk.
   */
  @Override
  public ArrayList getNotInvoicedClientDelNotesDirect(Transaction trans, ArrayList cdnIDs,
      boolean tgForecastGen) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNote> al = new ArrayList<ClientDeliveryNote>();
    String sqlStatement = null;
    try {
      if (cdnIDs != null && cdnIDs.size() > 0) {
        int nrCdn = cdnIDs.size();
        int j = 0;
        Iterator itVar = cdnIDs.iterator();
        Iterator itValue = cdnIDs.iterator();
        while (itVar.hasNext() && nrCdn > 0) {
          if (j % 1000 == 0) {
            DbUtils.close(rs, stmt);
            sqlStatement =
                " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, "
                + " cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id from clientdeliverynote cdn ";
            // row locks on the delivery notes (SQL Server hint here, Oracle "for update" below)
            if (!isOracleServer() && !tgForecastGen) {
              sqlStatement += " with (holdlock,rowlock) ";
            }
            sqlStatement +=
                ", clientbillinginfo cbi, clientinvoicecategory cic "
                + "where "
                + "cdn.closingdate is not null and "
                + "cdn.weighingcategory_link_id is not null and "
                + "cdn.client_link_id = cbi.client_id and "
                + "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "
                + "cdn.clientdeliverynote_id in (? ";
            j++;
          }
          itVar.next();
          if (nrCdn != 1) {
            sqlStatement += ", ? ";
            j++;
          }
          if (j != 0 && ( (nrCdn < 1000 && j == nrCdn) || (j % 1000 == 0))) {
            sqlStatement += ")";
            if (isOracleServer() && !tgForecastGen) {
              sqlStatement += " for update of cdn.clientdeliverynote_id ";
            }
            sqlStatement += " order by 6 desc ";

            if (logger.isDebugEnabled()) {
              logger.debug("sqlStatement = " + sqlStatement);
            }
            stmt = con.prepareStatement(sqlStatement);

            // There is no leading non-ID parameter here, so the IDs start at index 1.
            int index = 1;
            for (int i = 0; i < j; i++) {
              long cdnID = ( (ClientDeliveryNote) itValue.next()).getID();
              stmt.setLong(index++, cdnID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
              ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1)); //id 1
              cdn.setClient(new Client(rs.getLong(2))); //client id - 2
              cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3))); //weighing category 3
              // wasNull refers to the column just read, so it must directly follow getLong(3). A
              // null category is stored as null, not as category 0.
              if (rs.wasNull()) {
                cdn.setWeighingCategory(null);
              }

              //add CDN relevant data - 4-7
              cdn.setGrossWeight(rs.getDouble(4));
              cdn.setTareWeight(rs.getDouble(5));
              cdn.setDeliveryDate(rs.getDate(6));
              cdn.setNoteNumber(rs.getLong(7));
              // The billing info is keyed by the client ID from column 2, matching the
              // cbi.client_id join.
              cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
              cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.
                  getLong(8)));
              cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
              cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
              //add processBU - 11
              cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));

              al.add(cdn);
            }
            nrCdn -= j;
            j = 0;
          }
        }
      }
      DbUtils.close(rs, stmt);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Orders the delivery notes of a sort session by their lowest row code and then their lowest
   * position code, and writes a box number to each. The batchID argument is not used in the query.
   */
  @Override
  public ArrayList updateCDNForSortDeviceScan(Transaction trans, long batchID,
                                              long ltxSortSessionID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlStatement = " SELECT DISTINCT LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID, MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) "
          + " FROM CLIENTDELIVERYNOTE CDN, LTXSORTSESSIONLOCATION LSSL, LTXSORTSESSIONLOCCONTENTS LSSLC , LTXSORTSESSION LSS "
          + " WHERE LSSL.LTXSORTSESSION_ID = LSS.LTXSORTSESSION_ID "
          + "   AND LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID "
          + "   AND CDN.CLIENTDELIVERYNOTE_ID = LSSLC.CLIENTDELIVERYNOTE_ID "
          + "  and lss.ltxsortsession_id = ? "
          + " GROUP BY LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID "
          + " ORDER BY MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, ltxSortSessionID);
      rs = stmt.executeQuery();
      ClientDeliveryNote cdn = null;
      al = new ArrayList<ClientDeliveryNote>(rs.getFetchSize());
      int index = -1;
      while (rs.next()) {
        index = 1;
        //skip ltxsortsession id
        index++;
        cdn = new ClientDeliveryNote(rs.getLong(index++)); //id
        int row = rs.getInt(index++);
        int pos = rs.getInt(index++);
        // Box number = row * 10 + pos, for example row 3 and position 4 give 34. This only stays
        // unique while positions are single digits.
        this.updateColumn(trans, "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn.getID(),
                          "BOXNUMBER", (row * 10 + pos), 2);
        al.add(cdn);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Sums the line quantities that qualify for the special charge, either through the product's
   * group or through its finishing method. Outgoing quantities are used when clientInvoicedBasedOn
   * is 0, and incoming quantities otherwise. Returns 0 when no line matches or on error.
   */
  @Override
  public int getSpecialChargeQty(Transaction trans, long specialChargeID, long deliveryNoteID,
                                 int clientInvoicedBasedOn) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      String sqlStatement = "select "
          + ( (clientInvoicedBasedOn == 0) ? "cdnl.qtyscannedout + cdnl.qtycountedout\n" :
             "cdnl.qtyscannedin + cdnl.qtycountedin\n")
          + "from clientdeliverynoteline cdnl, clientdeliverynote dn, productgroupcharge pgc, \n"
          + "product p\n"
          + "where cdnl.product_link_id = p.product_id\n"
          + "and p.productgroup_id = pgc.productgroup_id  \n"
          + "and dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n"
          + "and dn.clientdeliverynote_id = ? \n"
          + "and pgc.specialcharge_id = ? \n"
          + "union \n"
          + "select "
          + ( (clientInvoicedBasedOn == 0) ? "cdnl.qtyscannedout + cdnl.qtycountedout\n" :
             "cdnl.qtyscannedin + cdnl.qtycountedin\n")
          + "from clientdeliverynoteline cdnl, clientdeliverynote dn,productfinishingmethodcharge pfc\n"
          + "where dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n"
          + "and  pfc.product_id = cdnl.product_link_id\n"
          + "and pfc.finishingmethod_id = cdnl.finishingmethod_id\n"
          + "and dn.clientdeliverynote_id = ? \n"
          + "and pfc.specialcharge_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // Parameters come in pairs, note then charge, once for each branch of the union.
      stmt.setLong(idx++, deliveryNoteID);
      stmt.setLong(idx++, specialChargeID);

      stmt.setLong(idx++, deliveryNoteID);
      stmt.setLong(idx++, specialChargeID);

      rs = stmt.executeQuery();
      while (rs.next()) {
        count += rs.getInt(1);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return count;
  }

  /**
   * Collects the invoice numbers linked to the note through its lines, the note itself, or
   * residential print queue items, joined as a comma-separated list. An empty string is returned
   * when there are none.
   */
  public String getInvoiceNumber(Transaction trans, long clientDeliveryNoteID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String invoiceNumbers = "";

    try {
      stmt = con.prepareStatement("select distinct ih.invoicenumber from clientdeliverynoteline cdnl, invoiceline il, invoiceheader ih where cdnl.clientdeliverinote_id = ? and cdnl.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id " +
      "union " +
      "select ih.invoicenumber from clientdeliverynote cdn, invoiceline il, invoiceheader ih where cdn.clientdeliverynote_id = ? and cdn.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id " +
      "union        " +
"select ih.invoicenumber  " +
"from clientdeliverynote cdn, printqueueresidentialitem pri, invoiceheader ih, invoiceline il " +
"where cdn.clientdeliverynote_id = ? and  " +
       "pri.clientdeliverynote_id = cdn.clientdeliverynote_id and " +
       "il.invoiceline_id = pri.invoiceline_id and  " +
       "il.invoiceheader_id = ih.invoiceheader_id ");
      stmt.setLong(1, clientDeliveryNoteID);
      stmt.setLong(2, clientDeliveryNoteID);
      stmt.setLong(3, clientDeliveryNoteID);
      rs = stmt.executeQuery();
      StringBuilder builder = new StringBuilder(invoiceNumbers);
      while (rs.next()) {
        // Each number is prefixed with ", ", so the text starts with a separator, for example ",
        // 101, 102".
        ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {", ", "" + rs.getLong(1)});
      }
      invoiceNumbers = builder.toString();
      rs.close();
      // Removes the leading ", ", turning ", 101, 102" into "101, 102".
      if (invoiceNumbers.length() > 2) {
        invoiceNumbers = invoiceNumbers.substring(2);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return invoiceNumbers;
  }

}
