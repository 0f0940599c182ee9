/*
 * Reads and writes rows of the CLIENTDELIVERYNOTE table as ClientDeliveryNote objects, and offers
 * many narrower queries and bulk updates used for sorting, printing, invoicing, route planning and
 * packing-note handling. The constructor builds the single-row insert, update, delete, load and
 * lock statements once and stores them in inherited fields; create, store and loadInfo then
 * receive statements prepared from them and bind values by position. The wide list queries share
 * getSQLSelectAllColumns, getSQLSelectAllTables and getSQLSelectAllWhere, and setFieldsFromRS
 * reads their columns back by position, so these four members must change together. Related
 * objects arrive as ID-only shells and are filled in through the delegate fields. Only the PDF
 * export commits the transaction itself; every other method leaves commit or rollback to the
 * caller.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.session.AppServer;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.HelperService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import obvatia.bl.customer.Day;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.dto.pwb.DTOClientDeliveryNote;

/**
 * Persistence delegate for client delivery notes.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
   implements IPDClientDeliveryNote
{

   /**
    * Delegates for related tables, used to load referenced objects, check batches and
    * workstations, and update packing notes. This class never assigns them, so each must be set
    * before any method that uses it runs, or that method fails on a null reference.
    */
   private IPDBusinessUnit pdBusinessUnit;
   private IPDWeighingCategory pdWeighingCategory;
   private IPDBatch pdBatch;
   private IPDDistributionPoint pdDistributionPoint;
   private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
   private IPDCustomer pdCustomer;
   private IPDClient pdClient;
   private IPDRoute pdRoute;
   private IPDBatchColor pdBatchColor;
   private IPDPackingNote pdPackingNote;
   private IPDWorkstation pdWorkstation;
   private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
   private IPDReserveBoxesInBatch pdReserveBoxesInBatch;

   /**
    * Fills the inherited statement fields. createOrStore binds its placeholders in the column
    * order of the insert and update texts built here, and loadInfo expects the single placeholder
    * of the load text; changing one of these texts means changing the matching binder.
    */
   public PDClientDeliveryNote()
   {
      this.CREATE = getSQLInsert();
      this.STORE = getSQLUpdate();
      this.REMOVE = getSQLDelete();

      this.LOAD = getSQLSelectOneRecord();
      this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

      this.TABLENAME = "CLIENTDELIVERYNOTE";
      this.TABLENAME_ID = "CLIENTDELIVERYNOTE_ID";
   }

   /**
    * Returns the IDs, as Long values, of notes for the delivery-note report, filtered by
    * processing business unit, customer, department range, client range, batch year, week and
    * number range, and note number range. The department test also accepts clients with no
    * department: the left outer join then yields a null department number, which nvl turns into 0.
    * Because systemsetting is an inner join on name BATCHCODEUSAGE, a note whose processing unit's
    * plant has no such setting is never returned.
    */
   @Override
   public ArrayList getCollectionForClientDeliveryNoteReport(final Transaction trans, final long buID, final long customerID, final long minDepartment,
      final long maxDepartment, final long minClient, final long maxClient, final int year, final int week, final long minBatchnr, final long maxBatchnr,
      final long minNote, final long maxNote, final java.sql.Date minDate, final java.sql.Date maxDate) throws ServerArchipelException
   {

      final Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      try
      {
         String sqlStatement = "select cdn.clientdeliverynote_id " + "from clientdeliverynote cdn, customerresidentialsettings crs, "
            + "client left outer join (clientresident cr join (departmentroom dr join department de " + "on dr.department_id = de.department_id ) "
            + "on cr.departmentroom_id = dr.departmentroom_id ) on client.client_id = cr.client_id, " + "batch, systemsetting ss, businessunit bu "
            + "where cdn.customer_link_id = crs.customer_id " + "and cdn.client_link_id = client.client_id " + "and cdn.batch_id = batch.batch_id "
            + "and cdn.processbusinessunit_id = bu.businessunit_id " + "and bu.plant_id = ss.plant_id " + "and ss.name = 'BATCHCODEUSAGE' "
            + "and cdn.processbusinessunit_id = ?" + "and cdn.customer_link_id = ? "
            + "and ((de.departmentnumber between ? and ?) or nvl(de.departmentnumber, 0) = 0 ) " + "and client.clientnumber between ? and ? "
            + "and batch.year = ? " + "and batch.week = ? " + "and batch.batchnumber between ? and ? "
            + "and cdn.clientdeliverynotenumber between ? and ? ";
         // Condition on deliverydate.
         if ((minDate != null))
         {
            // The delivery-date range is added only when minDate is set. maxDate is bound
            // alongside it as placeholder 14 and is never checked on its own, so a non-null
            // maxDate with a null minDate is ignored.
            sqlStatement += "and cdn.deliverydate between ? and ? ";
         }

         stmt = con.prepareStatement(sqlStatement);
         // Placeholders 1 to 12 are in the fixed order of the conditions above; a new condition
         // inserted earlier in the text would shift every later index.
         stmt.setLong(1, buID);
         stmt.setLong(2, customerID);
         stmt.setLong(3, minDepartment);
         stmt.setLong(4, maxDepartment);
         stmt.setLong(5, minClient);
         stmt.setLong(6, maxClient);
         stmt.setInt(7, year);
         stmt.setInt(8, week);
         stmt.setLong(9, minBatchnr);
         stmt.setLong(10, maxBatchnr);
         stmt.setLong(11, minNote);
         stmt.setLong(12, maxNote);
         if ((minDate != null))
         {
            stmt.setDate(13, minDate);
            stmt.setDate(14, maxDate);
         }

         rs = stmt.executeQuery();

         // getFetchSize only sizes the list at the start; the list grows as rows are added, so a
         // driver that reports 0 still works.
         al = new ArrayList(rs.getFetchSize());

         while (rs.next())
         {
            final Long clDelNoteId = rs.getLong(1);
            al.add(clDelNoteId);
         }
         return al;
      } catch (final Exception e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }

      // Reached only when ExceptionHandlerServer.handle returns instead of throwing; callers then
      // receive null rather than an empty list and must tell the two apart.
      return null;
   }

   /**
    * Finds the batch of the client's first delivery note delivered on or after the given date
    * whose batch status is neither 3 nor 4. Rows are sorted by delivery date, so the earliest
    * qualifying note wins; the batch is then filled through pdBatch. Returns null when no note
    * qualifies.
    */
   @Override
   public Batch getBatchForPresort(final Transaction trans, final long clientID, final Date date) throws ServerArchipelException
   {
      final Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         final String sqlStatement = "select b.batch_id " + "from clientdeliverynote cdn, batch b " + "where cdn.client_link_id = ? "
            + "and cdn.deliverydate >= ? " + "and cdn.batch_id = b.batch_id " + "and b.status != 3 " + "and b.status != 4 "
            + "order by cdn.deliverydate ";

         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, clientID);
         stmt.setDate(2, date);

         rs = stmt.executeQuery();

         if (!rs.next())
         {
            return null;
         }

         // Only the first row is used. When several notes share the earliest delivery date, the
         // database's row order decides which batch is returned.
         final Batch b = new Batch(rs.getLong(1));
         pdBatch.loadInfo(trans, b);

         return b;
      } catch (final Exception e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }

      return null;
   }

   /**
    * Loads full notes matching the criteria. Four pseudo-fields (processBuorInternalBu,
    * RESIDENTIAL_DELIVERY_NOTE_IDS, closed, route_id) are taken out of sc and turned into
    * hand-written SQL, so the generic where builder never sees them. sc is changed in place: after
    * the call the caller's criteria no longer contain those conditions.
    */
   @Override
   public ArrayList<ClientDeliveryNote> getCollection(final Transaction trans, SelectionCriteria sc) throws ServerArchipelException
   {
      final Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<ClientDeliveryNote> al = null;
      Date deliveryDate = null;
      long route_id = -1;
      try
      {
         obvatia.util.SelectionCriteria.ConditionObject co = null;

         // -1, null and false mean the matching pseudo-filter was not supplied; each one adds SQL
         // and bind values only when set.
         long filterForProcessingOrInternalBusinessUnitId = -1;
         ArrayList<Long> residentialDeliveryNoteIds = null;
         boolean checkPresortBatchNotClosed = false;

         if (sc != null)
         {
            co = sc.getConditionForField("processBuorInternalBu");
            if (co != null)
            {
               // The value is cast to Long, so the caller must put a Long into this criterion;
               // another type fails with a ClassCastException.
               filterForProcessingOrInternalBusinessUnitId = (Long) co.value;
               sc.removeCondition(co);
            }

            co = sc.getConditionForField("RESIDENTIAL_DELIVERY_NOTE_IDS");
            if (co != null)
            {
               residentialDeliveryNoteIds = (ArrayList<Long>) co.value;
               sc.removeCondition(co);
            }

            co = sc.getConditionForField("closed");
            if (co != null)
            {
               // Only the presence of the condition counts; its value is never read.
               checkPresortBatchNotClosed = true;
               sc.removeCondition(co);
            }

            co = sc.getConditionForField("route_id");
            if (co != null)
            {
               route_id = (Long) co.value;
               sc.removeCondition(co);
            }

            // The deliveryDate criterion is consumed here only when a positive route_id was given.
            // Otherwise it stays in sc and is handled by the generic where builder as an ordinary
            // column condition on cdn.DELIVERYDATE.
            if (route_id > 0)
            {
               co = sc.getConditionForField("deliveryDate");
               if (co != null)
               {
                  final java.util.Date date = (java.util.Date) co.value;
                  final Date sqlDate = new Date(date.getTime());
                  deliveryDate = sqlDate;
                  sc.removeCondition(co);
               }
            }
         }

         // Starts from the shared column, table and join texts, so each row carries every column
         // that setFieldsFromRS expects in its extended mode.
         String sqlStatement = "" + " select " + getSQLSelectAllColumns() + " from " + getSQLSelectAllTables() + " where " + getSQLSelectAllWhere();

         // A note matches when the unit is its processing, internal-processing or invoicing unit,
         // or the invoicing unit of any of its lines; this needs four bind values, all the same
         // ID.
         if (filterForProcessingOrInternalBusinessUnitId > 0)
         {
            sqlStatement += ("" + " AND (cdn.PROCESSBUSINESSUNIT_ID = ? or cdn.INTERNALPROCESSINGBU_ID = ?  "
               + "or cdn.invoicebusinessunit_id = ?\n"
               + " or exists ( select 1 from clientdeliverynoteline cdl where cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n"
               + "    and cdl.invoicebusinessunit_id = ?)) ");
         }
         if ((residentialDeliveryNoteIds != null) && (residentialDeliveryNoteIds.size() > 0))
         {
            // Filters packing-note IDs; the bind loop below supplies one value per ID, in list
            // order, directly after the business-unit values.
            sqlStatement += " AND " + ABSUtil.prepareConditionsForSqlInSplitted("cdn.packingnote_id",
               residentialDeliveryNoteIds.size());
         }
         if (checkPresortBatchNotClosed)
         {
            // Keeps only notes whose presort batch is still open. A note with no matching
            // presortbatch row counts as open, because nvl turns the missing value into 'N'.
            sqlStatement += "" + " AND nvl((select pb.closed "
               + "        from presortbatch pb " + "       where pb.batch_id = cdn.batch_id "
               + "         and pb.presortnumber = cdn.presortnumber), 'N') = 'N' ";
         }
         if ((deliveryDate != null) && (route_id > -1))
         {
            // Matches the route control driving the given route on the delivery date. The subquery
            // is compared with =, so it must return at most one row for that route and date.
            sqlStatement += ("" + " AND cdn.routecontrol_id =\n"
               + "    (SELECT rc.routecontrol_id\n"
               + "       FROM routecontrol rc\n"
               + "      WHERE rc.route_id = ?\n" + "        AND rc.drivingdate = ?\n)"
               + " AND cdn.routecontrol_id IS NOT null ");
         }

         // The generic conditions go last so their bind values follow all hand-written ones.
         // Example: with a business-unit filter (binds 1 to 4), three packing-note IDs (5 to 7)
         // and a route with date (8 and 9), doBindVariables starts at index 10.
         final String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null)
         {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;

         if (filterForProcessingOrInternalBusinessUnitId > 0)
         {
            stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
            stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
            stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
            stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
         }
         if ((residentialDeliveryNoteIds != null) && (residentialDeliveryNoteIds.size() > 0))
         {
            for (final Long pnId : residentialDeliveryNoteIds)
            {
               stmt.setLong(idx++, pnId);
            }
         }
         if ((deliveryDate != null) && (route_id > -1))
         {
            stmt.setLong(idx++, route_id);
            stmt.setDate(idx++, deliveryDate);
         }
         if (sqlWhere != null)
         {
            doBindVariables(idx, stmt, sc);
         }
         rs = stmt.executeQuery();

         al = new ArrayList<ClientDeliveryNote>(rs.getFetchSize());

         while (rs.next())
         {
            final ClientDeliveryNote clientdeliverynote = new ClientDeliveryNote();
            // The false flag makes setFieldsFromRS read all 81 columns, so batch, customer,
            // client, currency and business-unit codes are already filled from the joins; the
            // returned index is unused here.
            idx = setFieldsFromRS(1, clientdeliverynote, rs, false);

            // setFieldsFromRS always creates a batch with a batch-colour shell in this mode, so
            // the colour can be loaded without a null check.
            pdBatchColor.loadInfo(trans, clientdeliverynote.getBatch().getBatchColor());
            if (clientdeliverynote.getRoute() != null)
            {
               pdRoute.loadInfo(trans, clientdeliverynote.getRoute());
            }

            if (clientdeliverynote.getCustomer() != null)
            {
               // Replaces any residential settings with a new object that carries only the
               // print-sticker flag, read by a separate query for each row.
               clientdeliverynote.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings());
               final boolean printSticker = pdCustomerResidentialSettings.getCustomerPrintStickerAtPackingStation(trans, clientdeliverynote.getCustomer()
                  .getID());
               clientdeliverynote.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation(printSticker);
            }

            // false skips reloading the batch, whose fields came from the join; this still costs
            // one tax query per row, plus lookups for the business units and the weighing
            // category.
            loadAdditionalInfo(trans, clientdeliverynote, false);
            al.add(clientdeliverynote);
         }
      } catch (final SQLException e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   /**
    * Fills the processing business unit, the optional invoicing unit and weighing category, the
    * batch when loadBatchInfo is true, and the tax amount. getCollection passes false because its
    * join already supplied the batch fields; loadDetails passes true.
    */
   private void loadAdditionalInfo(final Transaction trans, final ClientDeliveryNote clientdeliverynote, final boolean loadBatchInfo)
      throws ServerArchipelException
   {
      pdBusinessUnit.loadInfo(trans, clientdeliverynote.getProcessBU());
      if (clientdeliverynote.getInvoiceBU() != null)
      {
         pdBusinessUnit.loadInfo(trans, clientdeliverynote.getInvoiceBU());
      }
      if (clientdeliverynote.getWeighingCategory() != null)
      {
         pdWeighingCategory.loadInfo(trans, clientdeliverynote.getWeighingCategory());
      }
      if (loadBatchInfo)
      {
         pdBatch.loadInfo(trans, clientdeliverynote.getBatch());
      }
      clientdeliverynote.setTaxAmount(getTaxAmount(trans, clientdeliverynote.getID()));
   }

   /**
    * Returns the sum of net amount plus tax over all tax rows of the note, or null when the note
    * has no tax rows, since SQL SUM over no rows is NULL and wasNull catches it. Example: rows
    * (10.0, 2.0) and (5.0, 1.0) give 18.0.
    */
   public Double getTaxAmount(final Transaction trans, final long cdnID) throws ServerArchipelException
   {
      final Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Double ret = null;
      try
      {
         final String sqlStatement = " select SUM(cdnt.overamount + cdnt.taxamount) "
            + " from clientdeliverynotetax cdnt "
            + "where cdnt.clientdeliverinote_id = ? ";

         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, cdnID);
         rs = stmt.executeQuery();
         if (rs.next())
         {
            final double d = rs.getDouble(1);
            if (!rs.wasNull())
            {
               ret = d;
            }
         }

      } catch (final Exception e)
      {
         ExceptionHandlerServer.handle(e);
      } finally
      {
         DbUtils.close(rs, stmt);
      }
      return ret;
   }


    /**
     * Maps one result row onto the note in the exact column order of getSQLSelectOneRecord (49
     * columns) and, when justForLoadInfo is false, the 32 further columns of
     * getSQLSelectAllColumns. Starting at firstIndex 1 it returns 50 in load mode and 82 in full
     * mode, the index just past the last column read, so the columns can also sit inside a wider
     * select. Nullable foreign keys are tested with wasNull so they become null references rather
     * than shells with ID 0.
     */
    public static int setFieldsFromRS(int firstIndex, ClientDeliveryNote clientdeliverynote, ResultSet rs,
                                      boolean justForLoadInfo) throws SQLException {
        int index = firstIndex;
        clientdeliverynote.setID(rs.getLong(index++));
        clientdeliverynote.setProcessBU(new BusinessUnit(rs.getLong(index++)));

        // getLong() returns 0 for a NULL value, so wasNull() decides whether the reference is set
        long id;
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setInvoiceBU(null);
        } else {
            clientdeliverynote.setInvoiceBU(new BusinessUnit(id));
        }
        clientdeliverynote.setNoteNumber(rs.getLong(index++));
        clientdeliverynote.setBatch(new Batch(rs.getLong(index++)));
        clientdeliverynote.setSequenceNumber(rs.getInt(index++));
        clientdeliverynote.setCustomer(new Customer(rs.getLong(index++)));
        clientdeliverynote.setClient(new Client(rs.getLong(index++)));
        clientdeliverynote.setName(rs.getString(index++));
        clientdeliverynote.setStreet(rs.getString(index++));
        clientdeliverynote.setZipCodeNotNull(rs.getString(index++));
        clientdeliverynote.setCity(rs.getString(index++));
        clientdeliverynote.setState(rs.getString(index++));
        clientdeliverynote.setRoomNumber(rs.getString(index++));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setRoute(null);
        } else {
            clientdeliverynote.setRoute(new Route(id));
        }
        // A null stop number is kept as null rather than the 0 that getInt returns.
        int i = rs.getInt(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setStopNumber(null);
        } else {
            clientdeliverynote.setStopNumber(i);
        }
        clientdeliverynote.setOrigin(rs.getInt(index++));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setWeighingCategory(null);
        } else {
            clientdeliverynote.setWeighingCategory(new WeighingCategory(id));
        }
        clientdeliverynote.setTareWeight(rs.getDouble(index++));
        clientdeliverynote.setGrossWeight(rs.getDouble(index++));
        clientdeliverynote.setWeightDecimals(rs.getInt(index++));
        clientdeliverynote.setWeightSequenceNumber(rs.getString(index++));
        clientdeliverynote.setWeighingTimestamp(rs.getTimestamp(index++));
        clientdeliverynote.setStartInscan(rs.getTimestamp(index++));
        clientdeliverynote.setStartOutscan(rs.getTimestamp(index++));
        clientdeliverynote.setDeliveryDate(rs.getDate(index++));
        clientdeliverynote.setCreationDate(rs.getTimestamp(index++));
        clientdeliverynote.setCreationUserID(rs.getLong(index++));
        clientdeliverynote.setClosingDate(rs.getTimestamp(index++));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setClosingUserID(null);
        } else {
            clientdeliverynote.setClosingUserID(id);
        }
        clientdeliverynote.setBoxNumber(rs.getInt(index++));
        clientdeliverynote.setSystemUserID(rs.getLong(index++));
        clientdeliverynote.setTimestamp(rs.getTimestamp(index++));
        clientdeliverynote.setRemark(rs.getString(index++));
        long id2;
        id2 = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setInvoiceLine(new InvoiceLineProduct(id2));
        } else {
            clientdeliverynote.setInvoiceLine(null);
        }
        clientdeliverynote.setInvoiceWeight(rs.getDouble(index++));
        clientdeliverynote.setWeightPrice(rs.getDouble(index++));
        // Unlike most references, the additional-to and correction notes are only set when present
        // and never reset to null, so a reused object keeps an earlier value when the column is
        // NULL.
        long additionalNoteID = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setAdditionalToNote(new ClientDeliveryNote(additionalNoteID));
        }
        long correctionDelNoteID = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setCorrectionClientDelNote(new ClientDeliveryNote(correctionDelNoteID));
        }
        clientdeliverynote.setStatus(rs.getInt(index++));
        clientdeliverynote.setEmptied(rs.getInt(index++));
        int presortNumber = rs.getInt(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setPresortNumber(null);
        } else {
            clientdeliverynote.setPresortNumber(presortNumber);
        }
        long internalProcessingBUID = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setInternalProcessingBU(null);
        } else {
            clientdeliverynote.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
        }
        long packingNoteID = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setPackingNote(null);
        } else {
            clientdeliverynote.setPackingNote(new PackingNote(packingNoteID));
        }
        long movedFromClientID = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setMovedFromClient(null);
        } else {
            clientdeliverynote.setMovedFromClient(new ClientLink(movedFromClientID));
        }
        clientdeliverynote.setMovedDate(rs.getDate(index++));
        // Stop and route control follow the same rule: set when present, left untouched when NULL.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setStop(new Stop(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setRouteControl(new RouteControl(id));
        }
        clientdeliverynote.setOriginalDeliveryDate(rs.getDate(index++));

        // From here on only the extended columns of getSQLSelectAllColumns are read; the
        // single-row load statement does not contain them.
        if (!justForLoadInfo) {
            if (clientdeliverynote.getMovedFromClient() != null) {
                clientdeliverynote.getMovedFromClient().setClientNumber(rs.getLong(index++));
                clientdeliverynote.getMovedFromClient().setClientName(rs.getString(index++));
			} else {
				// The moved-from client's number and name come from a left outer join and are null
				// together; they are skipped so that every later column stays aligned.
				index++;
				index++;
			}
			// The batch, customer and client fields below fill the shells created from the base
			// columns, which are non-null in full mode.
			clientdeliverynote.getBatch().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			clientdeliverynote.getBatch().setYear(rs.getInt(index++));
			clientdeliverynote.getBatch().setWeek(rs.getInt(index++));
			clientdeliverynote.getBatch().setBatchNumber(rs.getLong(index++));
			clientdeliverynote.getBatch().setBatchCode(rs.getString(index++));
			clientdeliverynote.getBatch().setOrigin(rs.getInt(index++));
			clientdeliverynote.getCustomer().setNumber(rs.getLong(index++));
			clientdeliverynote.getCustomer().setName(rs.getString(index++));
			clientdeliverynote.getClient().setClientNumber(rs.getLong(index++));
			clientdeliverynote.getClient().setName(rs.getString(index++));
			clientdeliverynote.getClient().setClientType(rs.getInt(index++));
			// The batch's own customer comes from a left outer join; when its ID is NULL, the
			// number and name columns are skipped to keep the alignment.
			long customer_id = rs.getLong(index++);
			if (rs.wasNull()) {
				clientdeliverynote.getBatch().setCustomer(null);
				index++;
				index++;
			} else {
				clientdeliverynote.getBatch().setCustomer(new Customer(customer_id));
				clientdeliverynote.getBatch().getCustomer().setNumber(rs.getLong(index++));
				clientdeliverynote.getBatch().getCustomer().setName(rs.getString(index++));
			}
			clientdeliverynote.getBatch().setBatchColor(new BatchColor(rs.getLong(index++)));
			clientdeliverynote.getCustomer().setCurrency(new Currency(rs.getLong(index++)));
			clientdeliverynote.getCustomer().getCurrency().setCode(rs.getString(index++));
			clientdeliverynote.getCustomer().getCurrency().setDescription(rs.getString(index++));
			clientdeliverynote.getCustomer().getCurrency().setDecimals(rs.getInt(index++));
			clientdeliverynote.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
			// Only 'Y' in any letter case marks the customer as taxable; any other value,
			// including NULL, means not taxable.
			clientdeliverynote.getCustomer().setTaxable("Y".equalsIgnoreCase(rs.getString(index++)));
			clientdeliverynote.getClient().setSearchName(rs.getString(index++));
			clientdeliverynote.getProcessBU().setCode(rs.getString(index++));
			clientdeliverynote.getProcessBU().setDescription(rs.getString(index++));

			// The internal unit's code and description come from a left outer join; without an
			// internal unit both columns are skipped.
			if (clientdeliverynote.getInternalProcessingBU() != null) {
				clientdeliverynote.getInternalProcessingBU().setCode(rs.getString(index++));
				clientdeliverynote.getInternalProcessingBU().setDescription(rs.getString(index++));
			} else {
				index++;
				index++;
			}

			// Packing-note number and status come from the same left outer join, so both are read
			// or both skipped depending on whether the note has a packing note.
			if (clientdeliverynote.getPackingNote() != null) {
				clientdeliverynote.getPackingNote().setNoteNumber(rs.getLong(index++));
			} else {
				index++;
			}

			if (clientdeliverynote.getPackingNote() != null) {
				clientdeliverynote.getPackingNote().setStatus(new Status(rs.getLong(index++)));
			} else {
				index++;
			}

			// Column 80 repeats the correction-note ID already read as column 39, now paired with
			// that note's number from the self-join in column 81. The new shell replaces the
			// earlier one, and the increment after the branch steps over column 81 in both cases.
			long correctionClientDelNoteID = rs.getLong(index++);
			if (rs.wasNull()) {
				clientdeliverynote.setCorrectionClientDelNote(null);
			} else {
				ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
				correctionClientDelNote.setNoteNumber(rs.getLong(index));
				clientdeliverynote.setCorrectionClientDelNote(correctionClientDelNote);
			}
			index++;
		}
		return index;
	}

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Liest die Grunddaten des uebergebenen Lieferscheins ueber das vorbereitete Statement ein.
	 *
	 * @param conn	  Die Datenbankverbindung.
	 * @param stmt	  Das vorbereitete Statement, das die ID als Parameter erwartet.
	 * @param po	  Der einzulesende Lieferschein.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
		// Runs the prepared load statement, whose only placeholder is the note ID. A missing row
		// raises an SQLException carrying NO_DATA_FOUND, and only the 49 base columns are read, so
		// batch, customer and client stay ID-only shells. Only the result set is closed; the
		// statement belongs to the caller.
		ClientDeliveryNote clientdeliverynote = po;

		ResultSet rs = null;
		try {
			stmt.setLong(1, clientdeliverynote.getID());
			rs = stmt.executeQuery();
			if(!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			setFieldsFromRS(1, clientdeliverynote, rs, true);
		} finally {
			DbUtils.close(rs);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Laedt die Details des uebergebenen Lieferscheins: Kunde, Empfaenger, Route, Zusatzinformationen,
	 * Etikettenanzahl, Rechnungsnummern, interne Verarbeitungs-BU und Packschein.
	 *
	 * @param trans	  Die uebergebene Transaktionsinstanz.
	 * @param po	  Der uebergebene Lieferschein.
	 */
	@Override
	public void loadDetails(Transaction trans, ClientDeliveryNote po) throws ServerArchipelException {
		// Fills in a note already loaded by loadInfo. The client shell is replaced by the object
		// returned from getClientByID rather than filled in place, and the batch is loaded through
		// loadAdditionalInfo with true. Each step issues its own queries, so the cost grows with
		// the number of references present.
		ClientDeliveryNote clientdeliverynote = po;

		pdCustomer.loadInfo(trans, clientdeliverynote.getCustomer());
		clientdeliverynote.setClient(pdClient.getClientByID(trans, clientdeliverynote.getClient().getID()));
		if (clientdeliverynote.getMovedFromClient() != null) {
			pdClient.loadInfoLink(trans, clientdeliverynote.getMovedFromClient());
		}

		if (clientdeliverynote.getRoute() != null) {
			pdRoute.loadInfo(trans, clientdeliverynote.getRoute());
		}

		// Additional Information stored in different tables like Batch, Customer etc
		loadAdditionalInfo(trans, clientdeliverynote, true);
		// get if exist, number of label for the delivery note
		clientdeliverynote.setNumberOfLabels(getNumberOfLabels(trans, clientdeliverynote.getID()));
		// get if exist invoice number(s) for the delivery note
		clientdeliverynote.setInvoiceNumbers(getInvoiceNumber(trans, clientdeliverynote.getID()));

		if (clientdeliverynote.getInternalProcessingBU() != null) {
			pdBusinessUnit.loadInfo(trans, clientdeliverynote.getInternalProcessingBU());
		}
		if (clientdeliverynote.getPackingNote() != null) {
			pdPackingNote.loadInfo(trans, clientdeliverynote.getPackingNote());
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * liefert nächste Lieferscheinnummer bezogen auf die, als Code übergebene, BusinessUnit
	 *
	 * @param trans  Die uebergebene Transaktionsinstanz.
	 * @param buCode Der Code der BusinessUnit.
	 * @return Die naechste Lieferscheinnummer.
	 */
	@Override
	public long getNoteNumber(Transaction trans, String buCode) throws ServerArchipelException {
		// Note numbers come from one database sequence per business-unit code, named by appending
		// the code to SEQ_CLIENTDELNOTE_; a unit with code A1 uses SEQ_CLIENTDELNOTE_A1, which
		// must exist.
		return super.getSequenceNextVal(trans, "SEQ_CLIENTDELNOTE_" + buCode);
	}

	/**
	 * Prueft, ob der Lieferschein eine Box-Nummer hat, das Modul PWBSORT aktiv ist und die aktuelle
	 * Arbeitsstation den Paternoster unterstuetzt.
	 */
	private boolean paterNosterCheckOk(Transaction trans, ClientDeliveryNote cdn) throws ServerArchipelException {
		// The box check applies only when all three hold. Because of short-circuit evaluation, the
		// workstation query runs only when the box number is non-zero and the PWBSORT module is
		// present; it needs the session's current business unit with its plant and the session's
		// workstation.
		if (cdn.getBoxNumber() == 0 // keine Box Nummer gesetzt
				|| !(AppServer.getInstance().hasModule("PWBSORT"))

				|| pdWorkstation.getNoOfWorkstationsWithPaterNoster(trans, getSession().getCurrentBusinessUnit().getPlant()
				.getID(), getSession().getWorkstation().getID()) <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Diese Methode <code>createOrStore</code> ist die Methode zum Anlegen oder Verändern eines Lieferscheins. <br>
	 *
	 * @param po Der uebergebene Lieferschein.
	 * @param sysUserID Es wird die uebergebene LoginID fuer Systemzwecke gespeichert.
	 * @param createOperation Die Methode muss wissen, ob eine Neuanlage (<code>true</code>) oder Veraenderung
	 *            ( <code>false</code>) vorgenommen wird.
	 * @return Bei einer Neuanlage die generierte ID, sonst 0.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
							  long sysUserID, boolean createOperation) throws Exception {
		// Shared binder for the insert and update statements. On create a new ID goes into
		// placeholder 1 and the other 48 values follow (49 in total, matching the insert). On
		// store the same 48 values start at 1 and the note ID is bound as placeholder 49 for the
		// where clause. Returns the new ID on create and 0 on store.
		long id = 0;
		int index = 1;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) po;

		if (createOperation) {
			try {
				// Any failure to get the next ID becomes an SQLException with a localized message;
				// the original exception is dropped.
				id = getTableNextID(conn, "CLIENTDELIVERYNOTE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is set on the object before the insert runs, so the object already carries it
			// even if the insert then fails.
			clientdeliverynote.setID(id);
			// -- set Archipel ID
			stmt.setLong(1, clientdeliverynote.getID());
			index++;
		}
		// Processing unit, batch, customer and client are dereferenced without checks and must be
		// present; the optional references below are bound as SQL NULL when absent.
		stmt.setLong(index++, clientdeliverynote.getProcessBU().getID());

		if (clientdeliverynote.getInvoiceBU() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientdeliverynote.getInvoiceBU().getID());
		}

		stmt.setLong(index++, clientdeliverynote.getNoteNumber());
		stmt.setLong(index++, clientdeliverynote.getBatch().getID());
		stmt.setInt(index++, clientdeliverynote.getSequenceNumber());
		stmt.setLong(index++, clientdeliverynote.getCustomer().getID());
		stmt.setLong(index++, clientdeliverynote.getClient().getID());
		stmt.setString(index++, clientdeliverynote.getName());
		stmt.setString(index++, clientdeliverynote.getStreet());
		if (clientdeliverynote.getZipCode() != null) {
			stmt.setString(index++, clientdeliverynote.getZipCode());
		} else {
			stmt.setNull(index++, Types.VARCHAR);
		}
		stmt.setString(index++, clientdeliverynote.getCity());
		stmt.setString(index++, clientdeliverynote.getState());
		stmt.setString(index++, clientdeliverynote.getRoomNumber());

		if(clientdeliverynote.getRoute() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++,clientdeliverynote.getRoute().getID());
		}
		if(clientdeliverynote.getStopNumber() == null) {
			stmt.setNull(index++, Types.INTEGER);
		} else {
			stmt.setInt(index++,clientdeliverynote.getStopNumber());
		}

		stmt.setInt(index++, clientdeliverynote.getOrigin());

		if (clientdeliverynote.getWeighingCategory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientdeliverynote.getWeighingCategory().getID());
		}

		stmt.setDouble(index++, clientdeliverynote.getTareWeight());
		stmt.setDouble(index++, clientdeliverynote.getGrossWeight());
		stmt.setInt(index++, clientdeliverynote.getWeightDecimals());
		stmt.setString(index++, clientdeliverynote.getWeightSequenceNumber());
		if (clientdeliverynote.getWeighingTimestamp() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getWeighingTimestamp());
		}

		if (clientdeliverynote.getStartInscan() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getStartInscan());
		}

		if (clientdeliverynote.getStartOutscan() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getStartOutscan());
		}

		stmt.setDate(index++, clientdeliverynote.getDeliveryDate());
		stmt.setTimestamp(index++, clientdeliverynote.getCreationDate());
		stmt.setLong(index++, clientdeliverynote.getCreationUserID());
		if (clientdeliverynote.getClosingDate() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getClosingDate());
		}
		if (clientdeliverynote.getClosingUserID() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientdeliverynote.getClosingUserID().longValue());
		}
		stmt.setInt(index++, clientdeliverynote.getBoxNumber());
		// SYSTEMUSER_ID comes from the sysUserID parameter and TIMESTAMP from the current clock;
		// the object's own system user and timestamp are never written.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, clientdeliverynote.getRemark());

		if (clientdeliverynote.getInvoiceLine() != null) {
			stmt.setLong(index++, clientdeliverynote.getInvoiceLine().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDouble(index++, clientdeliverynote.getInvoiceWeight());
		stmt.setDouble(index++, clientdeliverynote.getWeightPrice());

		if (clientdeliverynote.getAdditionalToNote() != null) {
			stmt.setLong(index++, clientdeliverynote.getAdditionalToNote().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (clientdeliverynote.getCorrectionClientDelNote() != null) {
			stmt.setLong(index++, clientdeliverynote.getCorrectionClientDelNote().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, clientdeliverynote.getStatus());
		stmt.setInt(index++, clientdeliverynote.getEmptied());

		if (clientdeliverynote.getPresortNumber() != null) {
			stmt.setInt(index++, clientdeliverynote.getPresortNumber());
		} else {
			stmt.setNull(index++, Types.INTEGER);
		}

		if (clientdeliverynote.getInternalProcessingBU() != null) {
			stmt.setLong(index++, clientdeliverynote.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (clientdeliverynote.getPackingNote() != null) {
			stmt.setLong(index++, clientdeliverynote.getPackingNote().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (clientdeliverynote.getMovedFromClient() != null) {
			stmt.setLong(index++, clientdeliverynote.getMovedFromClient().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDate(index++, clientdeliverynote.getMovedDate());

		// A stop whose ID is 0 or negative is stored as NULL, the same as no stop.
		if(clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() >0) {
			stmt.setLong(index++, clientdeliverynote.getStop().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if(clientdeliverynote.getRouteControl() != null) {
			stmt.setLong(index++, clientdeliverynote.getRouteControl().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		// With no original delivery date, the current delivery date is stored as original. A note
		// saved for the first time therefore records its delivery date as original, and later
		// saves of a reloaded note keep that value, since setFieldsFromRS reads it back.
		stmt.setDate(index++, (clientdeliverynote.getOriginalDeliveryDate() != null ? clientdeliverynote
				.getOriginalDeliveryDate() : clientdeliverynote.getDeliveryDate()));
		// -- set ID for the WHERE clause
		if(!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the note's row is missing, and raises the same
		// NO_DATA_FOUND error as loadInfo; an insert is not checked this way.
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Methode fuer Neuanlage eines Lieferscheins. <br>
	 *
	 * @param po Der uebergebene Lieferschein.
	 * @param sysUserID Es wird die uebergebene LoginID fuer Systemzwecke gespeichert.
	 * @return Die generierte ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, ClientDeliveryNote po, long sysUserID)
			throws Exception {
		// Insert path; the returned value is the new ID, also set on po.
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Methode fuer Veraenderung eines Lieferscheins. <br>
	 *
	 * @param po Der Lieferschein, der gespeichert werden soll.
	 * @param sysUserID Variable, in die die ID des Users gespeichert wird.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, ClientDeliveryNote po, long sysUserID)
			throws Exception {
		// Update path; the returned 0 is discarded.
		createOrStore(conn, stmt, po, sysUserID, false);
	}

    /** {@inheritDoc}
     */
    @Override
    public ArrayList getCollectionForClient(Transaction trans,
                                            long clientID,
                                            java.sql.Date fromDate,
                                            boolean onlyNotInvoiced) throws ServerArchipelException {
        // Returns the client's notes delivered on or after fromDate, with batch, route, correction
        // and packing-note summaries. The RESIDENTDELNOTE module check runs outside the try, so
        // its failure is not routed through the handler here. The module adds two columns, which
        // shifts the positions of every column after them.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        try {
            String sqlStatement =
                    new StringBuilder()
                            .append("select cdn.clientdeliverynote_id, cdn.clientdeliverynotenumber, cdn.batch_id, b.year, b.week, b.batchnumber, cdn.creationdate, cdn.closingdate, ")
                            .append("cdn.deliverydate, cdn.roomnumber, cdn.route_id, r.routenumber, cdn.stopnumber, cdn.origin, ")
                            .append("cdn.grossweight, cdn.tareweight, cdn.startinscan, cdn.startoutscan, cdn.sequencenumber, cdn.systemuser_id, cdn.timestamp ")
                            .append(hasRESIDENTDELNOTE ? " ," +
                                    "cdn.packingnote_id " +
                                    " ," +
                                    "(select pn.notenumber from packingnote pn where pn.packingnote_id = cdn.packingnote_id) packingnotenumber " : "")
                            .append(", cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber ")
                            .append("from clientdeliverynote cdn left outer join route r on cdn.route_id = r.route_id " +
                                    "left outer join clientdeliverynote cdn1 on cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id, ")
                            .append("batch b, customer c ")
                            .append("where cdn.batch_id = b.batch_id and ")
                            .append("cdn.customer_link_id = c.customer_id and ")
                            .append("cdn.client_link_id = ? and ")
                            .append("cdn.deliverydate >= ? ").toString();

            if (onlyNotInvoiced) {
            
                // Keeps a note when either its header is not invoiced, has a weighing category, a
                // positive net weight (gross minus tare, with nulls as 0) and a customer
                // weighing-category row with invoice method above 1; or at least one of its lines
                // is not invoiced.
                sqlStatement = new StringBuilder().append(sqlStatement).append(" and ")
                    .append("((nvl(cdn.invoiceline_id, 0) = 0 and ")
                    .append("cdn.weighingcategory_link_id is not NULL and ")
                    .append("nvl(cdn.grossweight, 0) - nvl(cdn.tareweight, 0) > 0 and ")
                    .append(" exists ")
                    .append("(select wcpc.weighingcategpercustomer_id ")
                    .append("from Weighingcategpercustomer wcpc ")
                    .append("where wcpc.weighingcategory_id = cdn.weighingcategory_link_id ")
                    .append("and wcpc.customer_id = c.customer_id\n")
                    .append("and nvl(wcpc.invoicemethod, 0) > 1)\n")
                    .append(" ) ")
                    .append("or ")
                    .append("exists (select cdnl.clientdeliverynoteline_id ")
                    .append("from clientdeliverynoteline cdnl ")
                    .append("where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and ")
                    .append("nvl(cdnl.invoiceline_id, 0) = 0)) ").toString();
                 }
 
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setDate(2, fromDate);
            
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
                cdn.setNoteNumber(rs.getLong(index++));
                cdn.setBatch(new Batch(rs.getLong(index++)));
                cdn.getBatch().setYear(rs.getInt(index++));
                cdn.getBatch().setWeek(rs.getInt(index++));
                cdn.getBatch().setBatchNumber(rs.getLong(index++));
                cdn.setCreationDate(rs.getTimestamp(index++));
                cdn.setClosingDate(rs.getTimestamp(index++));
                cdn.setDeliveryDate(rs.getDate(index++));
                cdn.setRoomNumber(rs.getString(index++));
                // Route ID is column 11 and route number column 12; when the route is NULL the
                // number column is skipped.
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setRoute(null);
                    index++;
                } else {
                    cdn.setRoute(new Route(id));
                    cdn.getRoute().setRouteNumber(rs.getInt(index++));
                }
                int i = rs.getInt(index++);
                if (rs.wasNull()) {
                    cdn.setStopNumber(null);
                } else {
                    cdn.setStopNumber(i);
                }
                cdn.setOrigin(rs.getInt(index++));
                cdn.setGrossWeight(rs.getDouble(index++));
                cdn.setTareWeight(rs.getDouble(index++));
                cdn.setStartInscan(rs.getTimestamp(index++));
                cdn.setStartOutscan(rs.getTimestamp(index++));
                cdn.setSequenceNumber(rs.getInt(index++));
                cdn.setSystemUserID(rs.getLong(index++));
                cdn.setTimestamp(rs.getTimestamp(index++));
                // With the module the packing-note ID and number are columns 22 and 23, pushing
                // the correction columns to 24 and 25; without it the correction columns are 22
                // and 23.
                if (hasRESIDENTDELNOTE) {
                    long idPN = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        cdn.setPackingNote(new PackingNote(idPN));
                        //get the packing note number of this client delivery note
                        cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                    } else {
                        cdn.setPackingNote(null);
                        // skip the packing note number column
                        index++;
                    }
                }
                // The correction number is read at the current index without advancing it; the
                // increment after the branch covers that column whether or not a correction note
                // exists.
                long correctionClientDelNoteID = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setCorrectionClientDelNote(null);
                } else {
                    ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
                    correctionClientDelNote.setNoteNumber(rs.getLong(index));
                    cdn.setCorrectionClientDelNote(correctionClientDelNote);
                }

                index ++;
                // One extra query per note collects its invoice numbers, so a long history means
                // as many round trips.
                cdn.setInvoiceNumbers( getInvoiceNumber(trans, cdn.getID()));
                
                al.add(cdn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Column list for the wide queries: 49 base columns in the order of getSQLSelectOneRecord,
     * then 32 columns from joined tables. setFieldsFromRS reads them by position, so adding,
     * removing or moving a column here needs the same change there. The aliases used must all be
     * defined by getSQLSelectAllTables.
     */
    public static String getSQLSelectAllColumns() {
        return " cdn.CLIENTDELIVERYNOTE_ID, cdn.PROCESSBUSINESSUNIT_ID, cdn.INVOICEBUSINESSUNIT_ID, \n" +
               " cdn.CLIENTDELIVERYNOTENUMBER, cdn.BATCH_ID, cdn.SEQUENCENUMBER, cdn.CUSTOMER_LINK_ID, \n" +
               " cdn.CLIENT_LINK_ID, cdn.NAME, cdn.STREET, cdn.ZIPCODE, cdn.CITY, cdn.STATE, cdn.ROOMNUMBER, \n" +
               " cdn.ROUTE_ID, cdn.STOPNUMBER, cdn.ORIGIN, cdn.WEIGHINGCATEGORY_LINK_ID, cdn.TAREWEIGHT, \n" +
               " cdn.GROSSWEIGHT, cdn.WEIGHTDECIMALS, cdn.WEIGHINGSEQUENCENUMBER, cdn.WEIGHINGTIMESTAMP, \n" +
               " cdn.STARTINSCAN, cdn.STARTOUTSCAN, cdn.DELIVERYDATE, cdn.CREATIONDATE, cdn.CREATIONUSER_ID, \n" +
               " cdn.CLOSINGDATE, cdn.CLOSINGUSER_ID, cdn.BOXNUMBER, cdn.SYSTEMUSER_ID, cdn.TIMESTAMP , cdn" +
               ".remark \n" +
               ", cdn.INVOICELINE_ID, cdn.INVOICEWEIGHT, cdn.WEIGHTPRICE, cdn.additionaltonote_id, cdn.CORRECTIONCLIENTDELNOTE_ID \n" +
               " , cdn.STATUS, cdn.emptied, cdn.presortnumber, cdn.internalprocessingbu_id, cdn.packingnote_id \n" +
            " , cdn.MOVEDFROMCLIENT_LINK_ID, cdn.MOVEDDATE, cdn.STOP_ID, cdn.ROUTECONTROL_ID, cdn.ORIGINALDELIVERYDATE, c.clientnumber movedfromclient_number, c.name movedfromclient_name " +
               " , b.businessunit_id, b.year, b.week, b.batchnumber, b.batchcode, b.origin \n" +
               " , cu.customernumber, cu.name cust_name \n" +
               " , cl.clientnumber, cl.name client_name, cl.clienttype \n" +
               " , cust.customer_id, cust.customernumber, cust.name \n" +
               " , b.batchcolor_id \n" +
               " , cy.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals, cu.taxable, cl.searchname \n" +
               " , pbu.code, pbu.description, ibu.code, ibu.description, pn.notenumber, pn.status_id, cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber \n";
    }

    /**
     * Packing note, internal business unit, moved-from client, correction note and the batch's
     * customer are left outer joins and may be missing. Customer, currency, client and processing
     * business unit are plain joins constrained in getSQLSelectAllWhere, so a note lacking any of
     * them never appears in these results.
     */
    public static String getSQLSelectAllTables() {
        return " CLIENTDELIVERYNOTE cdn \n" +
               "     LEFT OUTER JOIN businessunit ibu ON ibu.businessunit_id = cdn.internalprocessingbu_id \n" +
               "     LEFT OUTER JOIN packingnote pn ON pn.packingnote_id = cdn.packingnote_id \n" +
               "     LEFT OUTER JOIN client_link c ON c.client_link_id = cdn.movedfromclient_link_id \n" +
            "     LEFT OUTER JOIN clientdeliverynote cdn1 ON cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id \n" +
               " , batch b left outer join customer cust on b.customer_link_id = cust.customer_id, \n" +
               " customer cu, currency cy, client cl, businessunit pbu \n";
    }

    /**
     * Join conditions for the plain joins of getSQLSelectAllTables; callers append their own
     * conditions after it with AND.
     */
    public static String getSQLSelectAllWhere() {
        return " cdn.batch_id = b.batch_id \n" +
               "      and cdn.customer_link_id = cu.customer_id \n" +
               "      and cu.currency_id = cy.currency_id \n" +
               "      and cdn.client_link_id = cl.client_id \n" +
               "      and pbu.businessunit_id = cdn.processbusinessunit_id \n";
    }

    /**
     * The 49 base columns in the order setFieldsFromRS reads them in load mode; the single
     * placeholder is the note ID bound by loadInfo.
     */
    private static String getSQLSelectOneRecord() {
        return "select CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, " +
               "INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, " +
               "BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, " +
               "NAME, STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, " +
               "ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, " +
               "TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, " +
               "WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, " +
               "CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, " +
               "BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, remark, " +
               " INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, " +
               "CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED, " +
               " PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, " +
            "MOVEDDATE, STOP_ID, ROUTECONTROL_ID, ORIGINALDELIVERYDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
    }

    /**
     * Column order here fixes the bind order in createOrStore: the ID first, then the other 48
     * columns as listed.
     */
    private static String getSQLInsert() {
        return "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, " +
               "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, " +
               "CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, " +
               "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, " +
               "ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, " +
               "STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, " +
               "TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, " +
               "WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, " +
               "STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, " +
               "CLOSINGDATE, CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, " +
               "TIMESTAMP, REMARK , INVOICELINE_ID, INVOICEWEIGHT, " +
               "WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, " +
               "STATUS, EMPTIED, PRESORTNUMBER, INTERNALPROCESSINGBU_ID" +
               ", PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, " +
            "ROUTECONTROL_ID, ORIGINALDELIVERYDATE" +
            ") values ( " + getParams(49) + " )";
    }

    /**
     * 48 assignments in insert order without the ID, then the ID as the 49th placeholder in the
     * where clause.
     */
    private static String getSQLUpdate() {
        return "update CLIENTDELIVERYNOTE set PROCESSBUSINESSUNIT_ID = ?, " +
               "INVOICEBUSINESSUNIT_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, " +
               "BATCH_ID = ?, SEQUENCENUMBER = ?, CUSTOMER_LINK_ID = ?, " +
               "CLIENT_LINK_ID = ?, NAME = ?, STREET = ?, ZIPCODE = ?, " +
               "CITY = ?, STATE = ?, ROOMNUMBER = ?, ROUTE_ID = ?, " +
               "STOPNUMBER = ?, ORIGIN = ?, WEIGHINGCATEGORY_LINK_ID = ?, " +
               "TAREWEIGHT = ?, GROSSWEIGHT = ?, WEIGHTDECIMALS = ?, " +
               "WEIGHINGSEQUENCENUMBER = ?, WEIGHINGTIMESTAMP = ?, " +
               "STARTINSCAN = ?, STARTOUTSCAN = ?, DELIVERYDATE = ?, " +
               "CREATIONDATE = ?, CREATIONUSER_ID = ?, CLOSINGDATE = ?, " +
               "CLOSINGUSER_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, " +
               "TIMESTAMP = ?, REMARK = ?,   INVOICELINE_ID = ?, " +
            "INVOICEWEIGHT = ?, " +
            "WEIGHTPRICE = ?, ADDITIONALTONOTE_ID = ?, " +
               "CORRECTIONCLIENTDELNOTE_ID = ?, STATUS = ?, EMPTIED = ?, " +
               " PRESORTNUMBER = ?, INTERNALPROCESSINGBU_ID = ?, PACKINGNOTE_ID = ?, MOVEDFROMCLIENT_LINK_ID = ?, " +
            "MOVEDDATE = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ORIGINALDELIVERYDATE = ? " +
            "where CLIENTDELIVERYNOTE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? ";
    }

    /**
     * Reads the audit columns of one note while locking its row: Oracle uses FOR UPDATE, the other
     * branch uses the holdlock and rowlock table hints.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE with (holdlock,rowlock) where CLIENTDELIVERYNOTE_ID = ? ";
        }
    }

   /**
    * Maps a ClientDeliveryNote property name to a column expression for criteria. Most entries use
    * the cdn alias, but customer, client and batch entries use CU, CL and B, so the query using
    * the result must define those aliases. route and route_id name the same column, the Trunc
    * variants compare dates without their time part, and any unknown name throws
    * IllegalArgumentException.
    */
   public String getDBColumnByProperty(String property) {
      if (property.equals("batch")) {
         return "cdn.BATCH_ID";
      }
      else if (property.equals("boxNumber")) {
         return "cdn.BOXNUMBER";
      }
      else if (property.equals("city")) {
         return "cdn.CITY";
      }
      else if (property.equals("client")) {
         return "cdn.CLIENT_LINK_ID";
      }
      else if (property.equals("closingDate")) {
         return "cdn.CLOSINGDATE";
      }
      else if (property.equals("closingDateTrunc")) {
         return "trunc(cdn.CLOSINGDATE)";
      }
      else if (property.equals("closingUserID")) {
         return "cdn.CLOSINGUSER_ID";
      }
      else if (property.equals("creationDate")) {
         return "cdn.CREATIONDATE";
      }
      else if (property.equals("creationDateTrunc")) {
         return "trunc(cdn.CREATIONDATE)";
      }
      else if (property.equals("creationUserID")) {
         return "cdn.CREATIONUSER_ID";
      }
      else if (property.equals("customerID")) {
         return "cdn.CUSTOMER_LINK_ID";
      }
      else if (property.equals("deliveryDate")) {
         return "cdn.DELIVERYDATE";
      }
      else if (property.equals("grossWeight")) {
         return "cdn.GROSSWEIGHT";
      }
      else if (property.equals("invoiceBU")) {
         return "cdn.INVOICEBUSINESSUNIT_ID";
      }
      else if (property.equals("name")) {
         return "cdn.NAME";
      }
      else if (property.equals("noteNumber")) {
         return "cdn.CLIENTDELIVERYNOTENUMBER";
      }
      else if (property.equals("origin")) {
         return "cdn.ORIGIN";
      }
      else if (property.equals("processBU")) {
         return "cdn.PROCESSBUSINESSUNIT_ID";
      }
      else if (property.equals("roomNumber")) {
         return "cdn.ROOMNUMBER";
      }
      else if (property.equals("route")) {
         return "cdn.ROUTE_ID";
      }
        else if (property.equals("route_id")) {
            return "cdn.ROUTE_ID";
        }
      else if (property.equals("sequenceNumber")) {
         return "cdn.SEQUENCENUMBER";
      }
      else if (property.equals("startInscan")) {
         return "cdn.STARTINSCAN";
      }
      else if (property.equals("startOutscan")) {
         return "cdn.STARTOUTSCAN";
      }
      else if (property.equals("state")) {
         return "cdn.STATE";
      }
      else if (property.equals("stopNumber")) {
         return "cdn.STOPNUMBER";
      }
      else if (property.equals("street")) {
         return "cdn.STREET";
      }
      else if (property.equals("tareWeight")) {
         return "cdn.TAREWEIGHT";
      }
      else if (property.equals("weighingCategory")) {
         return "cdn.WEIGHINGCATEGORY_LINK_ID";
      }
      else if (property.equals("weightDecimals")) {
         return "cdn.WEIGHTDECIMALS";
      }
      else if (property.equals("weightSequenceNumber")) {
         return "cdn.WEIGHINGSEQUENCENUMBER";
      }
      else if (property.equals("zipCode")) {
         return "cdn.ZIPCODE";
      }
        else if (property.equals("customerNr")) {
            return "CU.CUSTOMERNUMBER";
        } else if (property.equals("customerName")) {
            return "CU.NAME";
        } else if (property.equals("customer_id")) {
            return "CU.CUSTOMER_ID";
        } else if (property.equals("client_id")) {
            return "CL.CLIENT_ID";
        } else if (property.equals("clientNr")) {
            return "CL.CLIENTNUMBER";
        } else if (property.equals("clientName")) {
            return "CL.NAME";
        } else if (property.equals("batchNr")) {
            return "B.BATCHNUMBER";
        } else if (property.equals("batchYear")) {
            return "B.YEAR";
        } else if (property.equals("batchWeek")) {
            return "B.WEEK";
        } else if (property.equals("presortNumber")) {
            return "cdn.PRESORTNUMBER";
        } else if (property.equals("packingNote")) {
            return "cdn.PACKINGNOTE_ID";
        } else if (property.equals("routeControl")) {
            return "cdn.ROUTECONTROL_ID";
      }
      else {
         throw new IllegalArgumentException("Wrong property : " + property);
      }
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributionPoint getDistributionPoint(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
        // Returns the distribution point of the note's client, filled through pdDistributionPoint,
        // or null when the note does not exist. Column 1 comes from the client's private-person
        // record, column 2 from the department room of a resident client; both joins are outer, so
        // either may be NULL.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select c.distributionpoint_id," +
                    "d.distributionpoint_id " +
                    "from " +
                    "clientdeliverynote a left outer join (clientresident b " +
                    "left outer join departmentroom d on b.departmentroom_id = d.departmentroom_id) " +
                    "on a.client_link_id = b.client_id " +
                    "left outer join clientprivateperson c " +
                    "on a.client_link_id = c.client_id " +
                    "where a.clientdeliverynote_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            // the department room's distribution point takes precedence over the private person's
            DistributionPoint dp = null;
            long id1 = rs.getLong(1);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(id1);
            }
            long id2 = rs.getLong(2);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(id2);
            }
            pdDistributionPoint.loadInfo(trans, dp);

            return dp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
        // Search used by the client's search field. Two optional pseudo-criteria widen the
        // business-unit filter; without them the notes are limited to the session's current
        // business unit. When nothing matches, a second query explains why and a WarningException
        // is raised. Optional modules add join tables and columns, which shifts every later column
        // position.
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        ProxyCallbackProgressListener proxyPL = null;
        boolean hasINTERNALCALC = false;
        try{
            // A failing module check is handled and the module is treated as absent, so the query
            // then has no internal-unit or packing-note columns.
            hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
        }catch(Exception ex){
            ExceptionHandler.handle(ex);
        }
        boolean hasRESIDENTDELNOTE = false;
        try{
            hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        }catch(Exception ex){
            ExceptionHandler.handle(ex);
        }
        try{
            final String sqlStatementBegin = 
                    "select CDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENTDELIVERYNOTENUMBER, B.BATCH_ID, B.YEAR, B.WEEK, B.BATCHNUMBER, " +
                    " CU.CUSTOMER_ID, CU.NAME, CL.CLIENT_ID, CL.NAME, CDN.NAME, CDN.CREATIONDATE, CDN.CLOSINGDATE, " +
                    "CDN.DELIVERYDATE, CL.CLIENTNUMBER, CDN.PRESORTNUMBER, PROC_BU.BUSINESSUNIT_ID, PROC_BU.CODE, PROC_BU.DESCRIPTION ";
            final String sqlStatementBegin1 = hasINTERNALCALC ? ", INTERNAL_PROC_BU.BUSINESSUNIT_ID, INTERNAL_PROC_BU.CODE, INTERNAL_PROC_BU.DESCRIPTION " : "";
            final String sqlStatementBegin2 = hasRESIDENTDELNOTE ? ", RESIDENTIAL_DN.PACKINGNOTE_ID, RESIDENTIAL_DN.NOTENUMBER " : "";
            final String sqlStatementMiddle = 
                    ", CDN.INVOICEBUSINESSUNIT_ID "+
                    "from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL, BUSINESSUNIT PROC_BU " +
                    (hasINTERNALCALC ?  ", BUSINESSUNIT INTERNAL_PROC_BU " : "") +
                    (hasRESIDENTDELNOTE ?  ", PACKINGNOTE RESIDENTIAL_DN " : "") +
                    " where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                    " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID " +
                    " and CDN.PROCESSBUSINESSUNIT_ID = PROC_BU.BUSINESSUNIT_ID ";
            final String sqlStatementEnd = (hasINTERNALCALC ?  " and CDN.INTERNALPROCESSINGBU_ID = INTERNAL_PROC_BU.BUSINESSUNIT_ID (+) " : "") +
                                            (hasRESIDENTDELNOTE ?  " and CDN.PACKINGNOTE_ID = RESIDENTIAL_DN.PACKINGNOTE_ID (+) " : "");
            
            SelectionCriteria.ConditionObject co = null;
            long filterForProcessingOrInvoiceingBU = -1;
            // This value is used only when positive; the condition is removed from sc either way
            // so the generic where builder does not see it.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {                
                if (((Long) co.value) > 0) {
                    filterForProcessingOrInvoiceingBU = (Long) co.value;
                }    
                sc.removeCondition(co);
            }
            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            // This value is taken whenever it is non-null, but the filter below is applied only
            // when it is positive.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {                
                if (co.value != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long) co.value;
                }   
                sc.removeCondition(co);
            }            
            // With a listener the bar starts at 100 units; it is resized to the real row count
            // once the query has run.
            if(pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();    
                proxyPL.setMessage("");      
            }
            String sqlStatement = sqlStatementBegin + sqlStatementBegin1 + sqlStatementBegin2 + sqlStatementMiddle + sqlStatementEnd;
            // The session-unit filter applies only when neither pseudo-filter was given; with the
            // INTERNALCALC module it also accepts notes whose internal processing unit is the
            // session unit, which needs a second bind value.
            boolean addProcBuFilter = true;
            if (filterForProcessingOrInvoiceingBU > 0) {
                sqlStatement = sqlStatement + " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                               "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                               "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?)) \n" +
                               "";
                addProcBuFilter = false;
            }
            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                sqlStatement = sqlStatement + " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                               "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                               "      CDN.INTERNALPROCESSINGBU_ID = ? OR \n" +
                               "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?) \n" +
                               "     ) \n"; 
                addProcBuFilter = false;
            }            
            if (addProcBuFilter) {
                sqlStatement = sqlStatement + (hasINTERNALCALC ? " and (CDN.PROCESSBUSINESSUNIT_ID = ? or CDN.INTERNALPROCESSINGBU_ID = ?) " : " and CDN.PROCESSBUSINESSUNIT_ID = ? ");
            }
            String sqlCritValue = getSQLWhere(sc);
            if(sqlCritValue != null){
                sqlStatement = sqlStatement.concat(" AND " + sqlCritValue);
            }
            // A scrollable result set lets the row count be found with last() and the cursor reset
            // with beforeFirst() before the normal read loop.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int index = 1;
            if (filterForProcessingOrInvoiceingBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
            }
            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);                
            }
            if (addProcBuFilter) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (hasINTERNALCALC) {
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                }
            }
            if(sqlCritValue != null){
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            if (proxyPL != null){
                // Example: 250 matching rows resize the bar to 250 units, each incremented once
                // per row; an empty result keeps the bar at 100.
                if (rs.last()) {
                    final int unitsBar = rs.getRow();
                    if (unitsBar > 0) {
                        proxyPL.setNoOfUnitsBar(unitsBar);
                    }
                    rs.beforeFirst();
                }
            }
            while(rs.next()){
                index = 1;
                // Column positions: 1 note ID, 2 number, 3 to 6 batch, 7 and 8 customer, 9 and 10
                // client, 11 note name, 12 to 14 dates, 15 client number, 16 presort, 17 to 19
                // processing unit, then optional module columns, and the invoicing-unit ID last.
                final long id = rs.getLong(index++);
                final ClientDeliveryNote cdn = new ClientDeliveryNote(id);
                cdn.setNoteNumber(rs.getLong(index++));
                // A NULL batch ID leaves the batch null and skips its year, week and number
                // columns.
                long iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setBatch(null);
                    index++;
                    index++;
                    index++;
                } else {
                    cdn.setBatch(new Batch(iid));
                    cdn.getBatch().setYear(rs.getInt(index++));
                    cdn.getBatch().setWeek(rs.getInt(index++));
                    cdn.getBatch().setBatchNumber(rs.getLong(index++));
                }
                // Customer and client each take two columns, ID and name, and the name is skipped
                // when the ID is NULL.
                iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setCustomer(null);
                    index++;
                } else {
                    cdn.setCustomer(new Customer(iid));
                    cdn.getCustomer().setName(rs.getString(index++));
                }
                iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setClient(null);
                    index++;
                } else {
                    cdn.setClient(new Client(iid));
                    cdn.getClient().setName(rs.getString(index++));
                }
                cdn.setName(rs.getString(index++));
                cdn.setCreationDate(rs.getTimestamp(index++));
                cdn.setClosingDate(rs.getTimestamp(index++));
                cdn.setDeliveryDate(rs.getDate(index++));
                if (cdn.getClient() != null) {
                    cdn.getClient().setClientNumber(rs.getLong(index++));
                } else {
                    index++;
                }
                // A NULL presort number is stored as 0, since getInt returns 0 for NULL and no
                // wasNull check follows.
                cdn.setPresortNumber(rs.getInt(index++));
                iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    index++;
                    index++;
                    index++;
                } else {
                    cdn.setProcessBU(new BusinessUnit(iid));
                    cdn.getProcessBU().setCode(rs.getString(index++));
                    cdn.getProcessBU().setDescription(rs.getString(index++));
                }
                // When the internal unit's id is null, its code and description columns are
                // skipped as well, so every later column stays aligned.
                if (hasINTERNALCALC) {
                    iid = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        cdn.setInternalProcessingBU(new BusinessUnit(iid));
                        cdn.getInternalProcessingBU().setCode(rs.getString(index++));
                        cdn.getInternalProcessingBU().setDescription(rs.getString(index++));
                    } else {
                        index++;
                        index++;
                    }
                }
                if (hasRESIDENTDELNOTE) {
                    iid = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        cdn.setPackingNote(new PackingNote(iid));
                        cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                    } else {
                        index++;
                    }
                }
                // The invoicing unit is the last column whatever modules are active; only its ID
                // is set.
                iid = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setInvoiceBU(new BusinessUnit(iid));
                }
                al.add(cdn);
                if (proxyPL != null){
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }
            }//end while(rs.next())
            
            // if no records were found, look up the CDN number to give the client a more precise message
            boolean noRecordsFound = false;
            // An empty result is treated as an error: a second query looks up the note by number
            // alone so the message can say which criterion excluded it.
            if(al == null || al.size() == 0){
                noRecordsFound = true;
            }
            if(noRecordsFound){
                String errorMsg = "";
                String newSqlStatement = "select distinct CDN.CLIENTDELIVERYNOTE_ID";
                String newSqlTable = "";
                // now loop thro' all restrictions and add each of them
                int noOfCond = sc.getNoConditions();
                int saveIndexCdnNumber = 0;
                StringBuilder builder = new StringBuilder(newSqlStatement);
                // The diagnostic select list gets one column per criterion other than noteNumber,
                // in criterion order, mapped through getDBColumnByProperty; an unmapped criterion
                // field therefore throws here.
                for (int i = 0; i < noOfCond; i++) {
                    if(sc.getField(i).equals("noteNumber")){
                        saveIndexCdnNumber = i;
                    }else{
                        ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ", getDBColumnByProperty(sc.getField(i))});
                    }
                }
                newSqlStatement = builder.toString();
                newSqlTable  = " from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL " +
                                "  where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                                " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID and CDN.PROCESSBUSINESSUNIT_ID = ? AND ";

                // The diagnostic query filters only on the session's business unit and the value
                // of the noteNumber criterion, so it finds the note even when the other criteria
                // exclude it.
                newSqlTable = newSqlTable + getDBColumnByProperty("noteNumber") + " = ? ";
                newSqlStatement = newSqlStatement + newSqlTable;
                DbUtils.close(stmt);
                stmt = con.prepareStatement(newSqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
                stmt.setObject(2, sc.getValue(saveIndexCdnNumber));
                rs = stmt.executeQuery();
                if(rs.next()){
                    // Position 1 is the note ID, so criterion columns start at 2. The position
                    // advances for every criterion except noteNumber, including ones that are not
                    // compared, to stay aligned with the select list.
                    int posToTakeObject = 2;
                    for (int i = 0; i < noOfCond; i++) {
                        if(i != saveIndexCdnNumber){
                            if(sc.getField(i).equals("origin")){
                                final int wanted_origin = (Integer)sc.getValue(i);
                                final long real_origin = rs.getInt(posToTakeObject);
                                // With relational operator 1 a different origin is reported, with
                                // operator 2 an equal origin; other operators are never reported.
                                if((wanted_origin != real_origin && sc.getRelOperator(i) == 1) ||
                                    (wanted_origin == real_origin && sc.getRelOperator(i) == 2)){
                                        errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgCDNOrigin");
                                    }
                            }else if(sc.getField(i).equals("closingDate")){
                                // check whether current object is as needed
                                final Date wantedDate = (Date)sc.getValue(i);
                                final Date realDate = rs.getDate(posToTakeObject);
                                if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)){
                                    errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgCDNClosingDate");
                                }
                            }else if(sc.getField(i).equals("deliveryDate")){
                                // check whether current object is as needed
                                final Date wantedDate = (Date)sc.getValue(i);
                                final Date realDate = rs.getDate(posToTakeObject);
                                if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)){
                                    errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgCDNDeliveryDate");
                                }
                            }
                            posToTakeObject++;
                        }
                    }
                }else{
                    // No note with that number exists in the business unit, so that is the only
                    // message.
                    errorMsg = "\n - "+getResourceBundle().getString("msgCDNnotxists");
                }
                // The warning is thrown inside the try and caught by the generic handler below, so
                // it reaches the caller through ExceptionHandlerServer.handle and the method
                // returns null if the handler does not throw.
                throw new WarningException(errorMsg, "");
            }
            return al;
        }catch(ProcessCancelledException pce){
            // A cancelled progress listener ends the read early; the notes collected so far are
            // returned.
            return al;
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            // The progress process is always ended here, after the result set is closed, even on
            // failure.
            try{
                DbUtils.close(rs, stmt);
                if (proxyPL != null){
                    proxyPL.endProcess(getSession());  
                } 
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }

        
    /**
     * return the number of client delivery notes that are associated to the batch as origin
     * @param trans
     * @param batchID
     * @param cdnOrigin
     * @return the number of client delivery notes that are associated to the batch as origin
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public int getNumberOfClientDelNotesInBatch(Transaction trans, long batchID, int cdnOrigin) throws ServerArchipelException{       
        // Counts the notes in a batch; cdnOrigin -1 counts all origins, any other value only that
        // origin. Returns -1 on failure, so callers must not read -1 as a count.
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String sqlStatement = 
                    " SELECT COUNT(CDN.CLIENTDELIVERYNOTE_ID) \n"+
                    " FROM CLIENTDELIVERYNOTE CDN \n"+
                    " WHERE CDN.BATCH_ID = ? ";
            if(cdnOrigin != -1){
                sqlStatement = sqlStatement + " AND CDN.ORIGIN = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, batchID);
            if(cdnOrigin != -1){
                stmt.setInt(idx++, cdnOrigin);
            }
            rs = stmt.executeQuery();
            if(!rs.next()){
                return -1;
            }
            return rs.getInt(1);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return -1;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * return the ID of a client delivery note that is associated to a client in the batch
     * even its origin is not the batch
     * @param trans
     * @param clientID
     * @param batchID
     * @param origin
     * @return client delivery note ID that corresponds to client in the specified batch
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatch(Transaction trans, long clientID, long batchID, int origin) throws ServerArchipelException{
        // Same as the five-argument form with onlyOpenCDNs false, so closed notes are found too.
        return getClientDelNoteIDInBatch(trans, clientID, batchID, origin, false);
    }

    
    /**
     * return the ID of a client delivery note that is associated to a client in the batch
     * even its origin is not the batch
     * @param trans
     * @param clientID
     * @param batchID
     * @param origin
     * @param onlyOpenCDNs
     * @return client delivery note ID that corresponds to client in the specified batch
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatch(Transaction trans, long clientID, long batchID, int origin, boolean onlyOpenCDNs) throws ServerArchipelException{
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // Only primary notes match, those with no ADDITIONALTONOTE_ID, so an additional note
            // created by duplicateClientDeliveryNote is never returned. Origin -1 disables the
            // origin test; onlyOpenCDNs adds the open-note test. The first row returned by the
            // database wins, and -1 means none.
            String sqlStatement = 
                    " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
                    "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ? and "+ 
                    "        CDN.AdditionalToNote_ID is null ";
            if(origin != -1){
                sqlStatement = sqlStatement + " and CDN.ORIGIN = ? ";
            }
            if (onlyOpenCDNs) {
                sqlStatement = sqlStatement.concat(" and CDN.CLOSINGDATE is null ");
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            if(origin != -1){
                stmt.setInt(3, origin);
            }
            rs = stmt.executeQuery();
            if(! rs.next()){
                return -1;
            }
            return rs.getLong(1);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return -1;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * return the ID of an open client delivery note in the batch that holds the
     * outscan of the given unique residential item
     * @param trans
     * @param batchID
     * @param uniqueResidentialItemLinkID
     * @return client delivery note ID, or -1 if none is found
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatchFromOutscan(Transaction trans, long batchID, long uniqueResidentialItemLinkID) throws ServerArchipelException{
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // Finds an open note in the batch that has a line whose outscan record belongs to the
            // given unique item; the first row wins and -1 means none or a failure.
            String sqlStatement = 
                    " select cdn.clientdeliverynote_id "+
                    " from clientdeliverynote cdn, clientdeliverynoteline cdnl, clientdelnotelinescan cds "+
                    " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
                    " and cdnl.clientdeliverynoteline_id = cds.outscanclientdelnoteline_id "+
                    " and cdn.batch_id = ? " +
                    " and cds.uniqueresidentialitem_link_id = ? " +
                    " and cdn.closingdate is null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, uniqueResidentialItemLinkID);
            rs = stmt.executeQuery();
            if(! rs.next()){
                return -1;
            }
            return rs.getLong(1);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return -1;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

	
	@Override
	public long getAnyClientDelNoteIDInBatch(Transaction trans, long customerID, long batchID, long departmentID) throws ServerArchipelException {
		// Returns any note of the batch, optionally limited to a customer and, only together with
		// a customer, to clients in a department, either as residents through their room or as
		// private persons through their distribution point. The department ID is bound twice, once
		// for each branch of the union. Returns -1 when nothing matches.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN "
				+ "  where CDN.Batch_Id = ? ";
			if (customerID > 0) sqlStatement += " and CDN.Customer_Link_Id = ? ";
			if (customerID > 0 && departmentID > 0) sqlStatement += " and CDN.client_link_id in\r\n"
				+ "       (select cr.client_id\r\n" + "          from clientresident cr, departmentroom de\r\n"
				+ "         where cr.departmentroom_id = de.departmentroom_id\r\n" + "           and de.department_id = ?\r\n"
				+ "        union\r\n" + "        select cp.client_id\r\n" + "          from clientprivateperson cp, distributionpoint dp\r\n"
				+ "         where cp.distributionpoint_id = dp.distributionpoint_id\r\n" + "           and dp.department_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, batchID);
			if (customerID > 0) stmt.setLong(idx++, customerID);
			if (customerID > 0 && departmentID > 0) {
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, departmentID);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) return -1;
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long getClientDelNoteIDInBulkBatch(Transaction trans, long clientID, long masterBatchID) throws ServerArchipelException {
		// Finds the client's primary note in any batch whose bulk master batch is the given batch;
		// the first row wins and -1 means none.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN, BATCH B where CDN.Client_Link_Id = ? and CDN.Batch_Id = B.BATCH_ID and B.Bulkmasterbatch_Id = ? " +
			                "and       CDN.AdditionalToNote_ID is null";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, masterBatchID);
			rs = stmt.executeQuery();
			if (!rs.next()) return -1;
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, ClientDeliveryNote obj) throws ServerArchipelException {
		// Before a note is stored, its box number is checked against the workstation's box
		// positions when paterNosterCheckOk allows. A failing lookup is only logged and leaves an
		// empty map, which rejects nothing; the note is refused only when the workstation has
		// positions set up and this box is not among them.
		ClientDeliveryNote cdn = obj;
		try {
			if (paterNosterCheckOk(trans, cdn)) {
				HashMap wbpHm = new HashMap();
				try {
					wbpHm = pdWorkstation.getWorkstationBoxPosition(trans, getSession().getWorkstation().getID(),
					cdn.getBoxNumber());
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "");
				}
				if (wbpHm != null && wbpHm.size() > 0 && !wbpHm.containsKey(cdn.getBoxNumber())) {
					String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
					throw new ServerArchipelException(errM);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	* Assigns a note number if none is set yet, checks the box number against the
	* workstation's PaterNoster configuration and refuses notes for closed batches.
	*/
	@Override
	protected void actionsBeforeCreatePO(Transaction trans, ClientDeliveryNote obj) throws ServerArchipelException {
		// The note number, and with it the box check, happens only when the note has no number
		// yet; a note created with a preset number skips both. The business-unit code comes from
		// the note's processing unit, loaded by ID when its code is empty, and falls back to the
		// session's current unit when there is no processing unit.
		ClientDeliveryNote cdn = obj;
		try {
			if (cdn.getNoteNumber() == 0) {
				String buCode = "";
				if (cdn.getProcessBU() != null) {
					if (ABSUtil.isEmpty(cdn.getProcessBU().getCode())) {
						buCode = (pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, cdn.getProcessBU().getID())).getCode();
					} else buCode = cdn.getProcessBU().getCode();
				} else buCode = getSession().getCurrentBusinessUnit().getCode();
				long noteNumber = getSequenceNextVal(trans, "SEQ_CLIENTDELNOTE_" + buCode);
				cdn.setNoteNumber(noteNumber);
				if (paterNosterCheckOk(trans, cdn)) {
					HashMap wbpHm = new HashMap();
					try {
						wbpHm = pdWorkstation.getWorkstationBoxPosition(trans, getSession().getWorkstation().getID(),
								cdn.getBoxNumber());
					} catch (Exception e) {
						ExceptionHandler.handleWithLogOnly(e, "");
					}
					if (wbpHm != null && wbpHm.size() > 0 && !wbpHm.containsKey(cdn.getBoxNumber())) {
						String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
						throw new ServerArchipelException(errM);
					}
				}
			}

			// Notes of origin 8 may be inserted into a closed batch; all other notes with a batch
			// are refused once pdBatch reports the batch closed.
			if ((cdn.getBatch() != null) && ((cdn.getOrigin()) != 8)) {
				if (pdBatch.isBatchClosed(trans, cdn.getBatch().getID())) {
					throw new ServerArchipelException("Cannot insert client delivery note nr = " + cdn.getNoteNumber() + " in an already closed batch with id = " + cdn.getBatch().getID() + " ! (ABS-39118)");
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	@Override
	public ArrayList getCollectionForSort(Transaction trans, long batchID, long customerID, long routeID, int presortNumber, int sortOrder)
			throws ServerArchipelException {
		// Returns note shells (ID, client, sequence number) of a batch in sort order, optionally
		// for one customer, one route and one presort number. Without a customer, the batch's
		// customers are collected first in route order, and each customer's own residential sort
		// order then orders its notes. Returns null when the batch has no customers.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "";
			ArrayList customers = new ArrayList();

			if (customerID > 0) customers.add(Long.valueOf(customerID));
			else {
				// Customers come out ordered by route number, route stop and customer number; a
				// customer seen again keeps its first position, so the customer order follows the
				// first route it appears on.
				sqlStatement = "select b.routenumber, c.routestop_id, a.customer_link_id from clientdeliverynote a left outer join (routestop c left outer join route b on c.route_id = b.route_id)" +
				"on a.route_id = c.route_id and a.customer_link_id = c.customer_id ,customer d where a.batch_id = ? and a.customer_link_id = d.customer_id " +
				(routeID > 0 ? "and a.route_id = ? " : "") +
				"order by b.routenumber, c.routestop_id, d.customernumber";

				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				stmt.setLong(i++, batchID);
				if (routeID > 0) stmt.setLong(i++, routeID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					long id = rs.getLong(3);
					if (!customers.contains(id)) customers.add(Long.valueOf(id));
				}
				rs.close();
				stmt.close();
			}
			if (customers.size() == 0) return null;
			Iterator it = customers.iterator();
			while (it.hasNext()) {
				customerID = ((Long) it.next()).longValue();

				// each customer's residential settings decide the order of its notes
				sortOrder = (int) HelperService.getIDByCode(trans, "CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "SORTORDER", Long.valueOf(customerID));
				sqlStatement = "select a.clientdeliverynote_id, a.client_link_id, a.sequencenumber from clientdeliverynote a, client b " +
				"left outer join (clientresident c left outer join " +
				"     (departmentroom d " +
				"     left outer join department dt on " +
				"       d.department_id = dt.department_id) " +
				"  on c.departmentroom_id = d.departmentroom_id) on b.client_id = c.client_id where a.batch_id = ? and a.customer_link_id = ? " +
				(routeID > 0 ? "and a.route_id = ? " : "") +
				"and a.client_link_id = b.client_id " +
				(presortNumber > 0 ? "and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber " +
				"         else b.presortnumber end " : "");

				String orderBy = "";

				// 0 sorts by note number, 1 by client number, 2 by search name, 3 by department,
				// room and note, 4 by department, room sequence, room and note.
				switch (sortOrder) {
				case 0:
					orderBy = "a.clientdeliverynotenumber";
					break;
				case 1:
					orderBy = "b.clientnumber";
					break;
				case 2:
					orderBy = "b.searchname";
					break;
				case 3:
					orderBy = "dt.departmentnumber, d.roomnumber, a.clientdeliverynotenumber";
					break;
				case 4:
					orderBy = "dt.departmentnumber, d.sequencenumber, d.roomnumber, a.clientdeliverynotenumber";
					break;
				}

				sqlStatement = sqlStatement + " order by " + orderBy;

				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				stmt.setLong(i++, batchID);
				stmt.setLong(i++, customerID);
				if (routeID > 0) stmt.setLong(i++, routeID);
				if (presortNumber > 0) stmt.setInt(i++, presortNumber);

				rs = stmt.executeQuery();
				while (rs.next()) {
					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					cdn.setSequenceNumber(rs.getInt(3));
					al.add(cdn);
				}
				rs.close();
				stmt.close();
			}
		} catch (SQLException s) {
			ExceptionHandlerServer.handle(s);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int getHighestSequenceNumberInBatch(Transaction trans, long batchID) throws ServerArchipelException {
		// Returns the largest sequence number in the batch; an empty batch gives SQL NULL, which
		// getInt turns into 0, so the next note can use the result plus 1 either way.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select max(sequencenumber) from clientdeliverynote where batch_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getHighestBoxNumberInBatch(Transaction trans, long batchID, int presortnr) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns the largest box number in the batch, or within one presort when presortnr is
			// positive, using the same presort rule as getCollectionForSort; an empty result gives
			// 0.
			String sqlStatement = "select max(boxnumber) from clientdeliverynote where batch_id = ?";
			if (presortnr > 0) {
				sqlStatement = "select max(a.boxnumber) from clientdeliverynote a, client b where a.client_link_id = b.client_id " +
				"and a.batch_id = ? and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber " +
				"         else b.presortnumber end ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			if (presortnr > 0) stmt.setInt(2, presortnr);
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the label print-queue rows of the note; returns 0 when none exist or the query fails
	 * and the handler does not throw.
	 */
	public long getNumberOfLabels(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0L;
		try {
			String sqlStatement = "select count(*) from printqueueresidentialitem pq " +
				" where pq.clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientDeliveryNoteID);

			rs = stmt.executeQuery();
			if (rs.next()) result = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean isNoteInvoiced(final Transaction trans, final long clientDeliveryNoteId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isInvoiced = false;
		try {
			final String sqlStatement = "SELECT MAX(cdl.invoiceline_id) \n"
				+ "FROM clientdeliverynoteline cdl \n"
				+ "WHERE cdl.clientdeliverinote_id = ? \n"
				+ "      AND cdl.invoiceline_id IS NOT NULL ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientDeliveryNoteId);

			rs = stmt.executeQuery();
			long invoiceLineId = -1;
			if (rs.next()) {
				invoiceLineId = rs.getLong(1);
				if (rs.wasNull()) {
					invoiceLineId = -1;
				}
			}
			isInvoiced = (invoiceLineId > 0);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isInvoiced;
	}

	@Override
	public boolean isNoteAlreadyCorrected(final  Transaction trans, final long correctedNoteId, final long correctionNoteId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isAlreadyCorrectedByAnotherNote = false;
		try {
			final String sqlStatement = "SELECT MAX(cdn.clientdeliverynote_id) \n"
				 + "FROM clientdeliverynote cdn \n"
				 + "WHERE cdn.clientdeliverynote_id <> ? \n"
				 + "      AND cdn.correctionclientdelnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, correctionNoteId);
			stmt.setLong(idx++, correctedNoteId);

			rs = stmt.executeQuery();
			long anotherCorrectionNoteId = -1;
			if (rs.next()) {
				anotherCorrectionNoteId = rs.getLong(1);
				if (rs.wasNull()) {
					anotherCorrectionNoteId = -1;
				}
			}
			isAlreadyCorrectedByAnotherNote = (anotherCorrectionNoteId > 0);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isAlreadyCorrectedByAnotherNote;
	}

 /**
  * Loads and returns client delivery notes in 
  * a specified batch for paternoster handling.
  * 
  * @param trans the transaction
  * @param batchID the ID of the batch to load notes from
  * @return ArrayList<ClientDeliveryNote> object
  * @exception ServerArchipelException
  */
  
  @Override
 public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(final Transaction trans, final long batchID)
     throws ServerArchipelException {
     // Returns ID and box number of every note in the batch, in ascending box order; an empty list
     // means no notes or a handled failure.
     Connection con = trans.getConnection();
     PreparedStatement stmt = null;
     ResultSet rs = null;
     ArrayList<ClientDeliveryNote> al = new ArrayList<ClientDeliveryNote>();

     try {
         final String sqlStatement = "SELECT a.clientdeliverynote_id, a.boxnumber \n"
             + "FROM clientdeliverynote a \n"
             + "WHERE a.batch_id = ? \n"
             + "ORDER BY a.boxnumber ASC " + "\n";

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;
         stmt.setLong(idx++, batchID);

         ClientDeliveryNote cdn = null;

         rs = stmt.executeQuery();
         while (rs.next()) {
             idx = 1;
             cdn = new ClientDeliveryNote(rs.getLong(idx++));
             cdn.setBoxNumber(rs.getInt(idx++));
             al.add(cdn);
         }
     } catch (Exception ex) {
         ExceptionHandlerServer.handle(ex);
     } finally {
         DbUtils.close(rs, stmt);
     }

     return al;
 }

 /** 
  * Loads and returns client delivery notes in a 
  * specified batch for printing.
  * 
  * @param trans the transaction
  * @param batchID the ID of the batch
  * @param customerFilter filter on print on client
  * @param presortNumber filter on presortnumber
  * @param clientDelNotes specific client delivery notes to load
  * @param bInscan order by box number instead of sequence number
  * @return List of client delivery notes
  * @exception ServerArchipelException
  */
  
  @SuppressWarnings("unchecked")	
  @Override
  public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(Transaction trans, long batchID, int customerFilter,
			int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException {
		// Returns the notes of a batch for printing, each with its lines, print flags and box
		// number. The query returns one row per note line, so notes are merged by ID. The
		// LinkedHashSet keeps the order in which each note first appears, which follows box number
		// when bInscan is true and sequence number otherwise.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LinkedHashSet<ClientDeliveryNote> al = new LinkedHashSet<ClientDeliveryNote>();

		try {
			String sqlStatement = " select a.clientdeliverynote_id, a.customer_link_id, c.printstickeratpackingstation,"
				+ " b.clientdeliverynoteline_id, b.finishingmethod_id, f.printstickeratoutscan,b.qtyscannedout, b.qtycountedout, a.boxnumber"
				+ " from clientdeliverynote a, clientdeliverynoteline b, customerresidentialsettings c, finishingmethod f"
				+ " where a.batch_id = ?"
				+ " and a.clientdeliverynote_id = b.clientdeliverinote_id"
				+ " and a.customer_link_id = c.customer_id and b.finishingmethod_id = f.finishingmethod_id "
				+ (presortNumber > 0 ? "and a.presortnumber = ? " : "");

			// customerFilter 1 or 2 keeps customers whose print setting equals that value; -1 and
			// any other value apply no filter.
			if (customerFilter != -1) {
				if (customerFilter == 1) {
					sqlStatement += " and c.printclientdeliverynote = 1 ";
				} else if (customerFilter == 2) {
					sqlStatement += " and c.printclientdeliverynote = 2 ";
				}
			}

			// The ID list must hold Long values; they are bound in list order after batch and
			// presort.
			if (clientDelNotes != null && clientDelNotes.size() > 0) {
				sqlStatement += " and a.clientdeliverynote_id in " + ABSUtil.addMarksInSQLStatement(clientDelNotes.size());
			}
            if(bInscan) {
              sqlStatement += " order by a.boxnumber";
            } else {
                sqlStatement += " order by a.SEQUENCENUMBER";
            }
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, batchID);
			if (presortNumber > 0) stmt.setInt(idx++, presortNumber);

			if (clientDelNotes != null && clientDelNotes.size() > 0) {
				Iterator it = clientDelNotes.iterator();
				while (it.hasNext()) {
					stmt.setLong(idx++, ((Long) it.next()).longValue());
				}
			}

			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;
			boolean existsCDN = false;
			long id = 0;
			while (rs.next()) {
				id = rs.getLong(1);
				
				// one row per note line: reuse the note already loaded for this ID
				existsCDN = false;
				// Linear search through the notes found so far; with n notes the merge costs up to
				// n comparisons per row.
				Iterator<ClientDeliveryNote> it = al.iterator();
				while(it.hasNext()){
					ClientDeliveryNote cldeln = it.next();
					if(cldeln.getID() == id){
						existsCDN = true;
						cdn = cldeln;
						break;
					}
				}
				
				if(!existsCDN){
					 cdn = new ClientDeliveryNote(id);
				}
				al.add(cdn);
				
				// Customer and residential settings are rebuilt for every line row of the same
				// note; every row carries the same customer values, so the result is the same.
				cdn.setCustomer(new Customer(rs.getLong(2)));
				cdn.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(rs.getLong(2)));
				// The print-sticker flags are true only for an exact 'Y'.
				cdn.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation(rs.getString(3).equals("Y"));
				cdn.setBoxNumber(rs.getInt(9));
				
				ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(4));
				cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				cdnl.getFinishingMethod().setPrintStickerAtOutscan(rs.getString(6).equals("Y"));
				cdnl.setQtyScannedOut(rs.getInt(7));
				cdnl.setQtyCountedOut(rs.getInt(8));
				cdn.addClientDeliveryNoteLine(cdnl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Copies the set into a list in insertion order, giving callers index access.
		List<ClientDeliveryNote> list = new ArrayList<ClientDeliveryNote>();
		for (ClientDeliveryNote cdn : al) {
			list.add(cdn);
		}
		return list;
	}

    @Override
    public ArrayList getNotInvoicedClientDelNotes(Transaction trans, long businessUnitID, long customerID, long clientID,
    		Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen) throws ServerArchipelException {
    	// Delegates with printQueResidentialLabel false and clientInvoicedBasedOn 0, so dates are
    	// taken from the note's delivery date.
    	return getNotInvoicedClientDelNotes(trans, businessUnitID, customerID, clientID, startDate, endDate, invoiceWeigth, tgForecastGen, false, 0);
    }

    
    @Override
    public ArrayList getNotInvoicedClientDelNotes(Transaction trans, long businessUnitID, long customerID, long clientID,
                                                  Date startDate, Date endDate, int invoiceWeigth, 
                                                  boolean tgForecastGen, boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException {

        // Collects closed, not yet invoiced notes of a customer in a period, optionally for one
        // client (clientID -1 means all). The first query takes notes with a weighing category,
        // the second notes with neither weighing category nor invoicing unit, and both lists are
        // concatenated in that order. With clientInvoicedBasedOn 1 the period is checked against
        // the batch date instead of the delivery date, and batch date, year and week are added to
        // each note.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        
        try {
            String sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, "
                                + " cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, "
                                + " cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id " +
                                (clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ": "") +
                                "from clientdeliverynote cdn ";
            // The row-lock table hint is added except during forecast generation.
            if (!isOracleServer() && !tgForecastGen)
                sqlStatement = sqlStatement + " with (holdlock,rowlock) ";
            
            // With a positive businessUnitID, notes invoiced by that unit or by no unit are
            // accepted. The invoiced-line test is dropped for forecast generation and label
            // printing, which also need already invoiced notes.
            sqlStatement = sqlStatement + ", clientbillinginfo cbi, clientinvoicecategory cic " + (clientInvoicedBasedOn == 1 ? ", batch b ": "") + "where " +
                            (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "") +
                           "cdn.customer_link_id = ? and " + (tgForecastGen || printQueResidentialLabel ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
                           "cdn.closingdate is not null and cdn.status <> ? and " +
                           "cdn.weighingcategory_link_id is not null and " +
                           "(cdn.origin = ? or " + (clientInvoicedBasedOn == 1 ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ") + 
                           (clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ? " : "cdn.deliverydate <= ?") + " and " +
                           "cdn.client_link_id = cbi.client_id and " +
                           "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";

            if (clientID != -1)
            	sqlStatement = sqlStatement + " and cdn.client_link_id = ? ";
            
            if (isOracleServer() && (!tgForecastGen || !printQueResidentialLabel))
            	sqlStatement = sqlStatement + " for update of cdn.clientdeliverynote_id ";
            
            if (clientID != -1) {
                sqlStatement = sqlStatement + (clientInvoicedBasedOn == 1 ? "order by 12 desc " : " order by 6 desc ");
            }
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (businessUnitID > 0)
                stmt.setLong(index++, businessUnitID);
            stmt.setLong(index++, customerID);
            // Status 1 is excluded. A note of origin 8 passes the start-date test whatever its
            // date, but it must still lie before the end date.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 8);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            if (clientID != -1)
            	stmt.setLong(index++, clientID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setClient(new Client(rs.getLong(2)));
                // The weighing category is cleared again when its column was NULL, since getLong
                // then returned 0.
                cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
                if (rs.wasNull())
                    cdn.setWeighingCategory(null);
                cdn.setGrossWeight(rs.getDouble(4));
                cdn.setTareWeight(rs.getDouble(5));
                cdn.setDeliveryDate(rs.getDate(6));
                cdn.setNoteNumber(rs.getLong(7));
                cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
                cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
                int idx = 12;
                long id = rs.getLong(idx++);
                if (rs.wasNull())
                	cdn.setPackingNote(null);
                else
                	cdn.setPackingNote(new PackingNote(id));
                
                if (clientInvoicedBasedOn == 1)  {
                	Batch b = new Batch();
                	cdn.setBatch(b);
                	cdn.getBatch().setBatchDate(rs.getDate(idx++));
                	cdn.getBatch().setYear(rs.getInt(idx++));
                	cdn.getBatch().setWeek(rs.getInt(idx++));
                } else
                	idx+=3;

                al.add(cdn);
            }

            // The first statement and result set are closed before the second query reuses both
            // variables.
            rs.close();
            stmt.close();

            // Notes without a weighing category and without an invoice business unit
            sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, "
                + " cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, "
                + " cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id " +
                (clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ": "") +
                "from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic " + (clientInvoicedBasedOn == 1 ? ", batch b ": "") + "where " +
                "nvl(cdn.invoicebusinessunit_id, 0) = 0 and " +
                "cdn.customer_link_id = ? and " + (tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
                "cdn.closingdate is not null and cdn.status <> ? and " +
                "nvl(cdn.weighingcategory_link_id, 0) = 0 and " +
                "(cdn.origin = ? or " + (clientInvoicedBasedOn == 1 ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ") + 
                (clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ? " : "cdn.deliverydate <= ?") + " and " +
                "cic.customer_id = cdn.customer_link_id and " +
                "cdn.client_link_id = cbi.client_id and " +
                "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";

            if (clientID != -1)
                sqlStatement = sqlStatement + " and cdn.client_link_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // The second query has no business-unit placeholder, so binding starts with the
            // customer; the status 1 and origin 8 values are the same as above.
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 8);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            if (clientID != -1)
                stmt.setLong(index++, clientID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setClient(new Client(rs.getLong(2)));
                // This query selects only notes without a weighing category, so none is set.
                cdn.setWeighingCategory(null);
                cdn.setGrossWeight(rs.getDouble(4));
                cdn.setTareWeight(rs.getDouble(5));
                cdn.setDeliveryDate(rs.getDate(6));
                cdn.setNoteNumber(rs.getLong(7));
                cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
                cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
                int idx = 12;
                long id = rs.getLong(idx++);
                if (rs.wasNull())
                	cdn.setPackingNote(null);
                else
                	cdn.setPackingNote(new PackingNote(id));
                
                if (clientInvoicedBasedOn == 1)  {
                	Batch b = new Batch();
                	cdn.setBatch(b);
                	cdn.getBatch().setBatchDate(rs.getDate(idx++));
                	cdn.getBatch().setYear(rs.getInt(idx++));
                	cdn.getBatch().setWeek(rs.getInt(idx++));
                } else
                	idx+=3;

                al.add(cdn);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void setNotesToInvoiced(Transaction trans, ArrayList cdns) throws ServerArchipelException {
        // Writes invoice line and weight price onto each note that carries an invoice line; an
        // invoice-line ID of -1 clears the link by storing NULL. With the RESIDENTDELNOTE module,
        // the packing notes of newly invoiced notes are then linked to the invoice header and
        // their invoice status is updated.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        ArrayList pnListToUpdate = new ArrayList();
        long invoiceHeaderID = -1;
        
        try {
            // Nothing is written for a null or empty list.
            if ((cdns == null) || (cdns.size() == 0))
                return;
            String sqlStatement = "update clientdeliverynote set invoiceline_id = ?, weightprice = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            boolean hasResidentDelNote = false;
            try {
            	hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RESIDENTDELNOTE module!");
			}
            for (Iterator it = cdns.iterator(); it.hasNext();) {
                ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
                if (cdn.getInvoiceLine() != null) {
                    if (cdn.getInvoiceLine().getID() == -1)
                        stmt.setNull(1, Types.NUMERIC);
                    else
                        stmt.setLong(1, cdn.getInvoiceLine().getID());
                    stmt.setDouble(2, cdn.getWeightPrice());
                    
                    stmt.setLong(3, trans.getSysUserID());
                    stmt.setTimestamp(4, timestamp);
                    
                    stmt.setLong(5, cdn.getID());
                    stmt.executeUpdate();
                    
                    // The header is taken from the first qualifying note and used for all packing
                    // notes, so the list is expected to belong to one invoice.
                    if(hasResidentDelNote && cdn.getInvoiceLine().getID() != -1 && cdn.getPackingNote() != null){
                    	if(invoiceHeaderID == -1)
                    		invoiceHeaderID = cdn.getInvoiceLine().getInvoiceHeader().getID();
                    	pnListToUpdate.add(Long.valueOf(cdn.getPackingNote().getID()));
                    }
                }
            }
            
            if(invoiceHeaderID != -1){
            	// Only containers not yet linked to an invoice header are set; the packing-note
            	// IDs are bound from placeholder 4 on, after header, user and timestamp.
            	String inClause = ABSUtil.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnListToUpdate.size());
            	
            	sqlStatement = "UPDATE PACKINGNOTECONTAINER SET INVOICEHEADER_ID = ?,"
        				+ "SYSTEMUSER_ID = ?,TIMESTAMP = ? "
        				+ "WHERE INVOICEHEADER_ID IS NULL AND " + inClause;
            	stmt = con.prepareStatement(sqlStatement);
            	
                stmt.setLong(1, invoiceHeaderID);
                // This update records the session's system user, while the note update above
                // records the transaction's user.
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                int i = 4;
            	for (Iterator itVar = pnListToUpdate.iterator(); itVar.hasNext();)
                    stmt.setLong(i++, (Long)itVar.next());
            	
            	stmt.executeUpdate();
            	
            	pdPackingNote.updateInvoiceStatus(trans, pnListToUpdate);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public boolean existsDeliveryHistory(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select cdn.clientdeliverynote_id " +
                "from   clientdeliverynote cdn left outer join clientdeliverynoteline cdnl " +
                "on  cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
                " where (cdn.invoiceline_id = ? or cdnl.invoiceline_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, invoiceLineID);

            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            else
                return false;

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getNotesInfo(Transaction trans,long invoiceBU,long customerID,Date 
        startDate,Date toDate) throws ServerArchipelException {

        // Returns open notes of a customer delivered within the period, optionally limited to an
        // invoicing unit, each with a batch carrying its number, business-unit code, year, week
        // and day. A NULL closing date is mapped to a fixed marker date so that only notes without
        // a closing date match. Rows are sorted by batch number and batch ID.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
            "select CDN.BATCH_ID, " +
            		     "B.BATCHNUMBER, " +
                         "B.BUSINESSUNIT_ID, " +
                          "(SELECT  BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID), " +
                          "B.YEAR, " +
                          "B.WEEK, " +
                          "B.DAY_ID, " +
                          "CDN.CLIENTDELIVERYNOTE_ID, " +
                          "CDN.CLIENTDELIVERYNOTENUMBER, " +
                          "CDN.DELIVERYDATE, " +
                          "CDN.ORIGIN " +
            "from CLIENTDELIVERYNOTE CDN , BATCH B  " +
            "where CDN.customer_link_id = ? and " +
            						(invoiceBU > 0 ? "CDN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                                    "CDN.DELIVERYDATE >= ? and CDN.DELIVERYDATE <= ? and " +
                                    "nvl(CDN.CLOSINGDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "+
                              		" AND B.BATCH_ID = CDN.BATCH_ID\n"+
                              		" ORDER BY B.BATCHNUMBER, B.BATCH_ID" ;

            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, customerID);
            if (invoiceBU > 0)
                stmt.setLong(index++, invoiceBU);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, toDate);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            int idx = 1;
            while (rs.next()) {
            	idx = 1;
                Batch batch = new Batch(rs.getLong(idx++));
                batch.setBatchNumber(rs.getLong(idx++));
                BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
                bu.setCode(rs.getString(idx++));
                batch.setBusinessUnit(bu);
                batch.setYear(rs.getInt(idx++));
                batch.setWeek(rs.getInt(idx++));
                batch.setDay(new Day(rs.getLong(idx++)));
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));
                cdn.setNoteNumber(rs.getLong(idx++));
                cdn.setDeliveryDate(rs.getDate(idx++));
                cdn.setOrigin(rs.getInt(idx++));
                cdn.setBatch(batch);
                
                al.add(cdn);
            }
            return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	@Override
	public boolean getChangeDelDateInBatch(Transaction trans, long batchID) throws ServerArchipelException {
		// Returns true when the delivery date of the batch may still be changed, that is when no
		// note in the batch has an invoiced special charge or an invoiced line. A failure returns
		// false, so the change is then refused.
		Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID " +
	    			  " from CLIENTDELIVERYNOTE CDN " + 
	    			  "  where CDN.Batch_Id = ? " + 
	    			  "  and (exists (select CDNSC.ClientDeliveriNote_Id from CLIENTDELIVERYNOTESPECCHARGE CDNSC where " +  
				      "  \tCDNSC.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNSC.InvoiceLine_Id is not null ) " +
	    			  "  \t\t or exists (select CDNL.ClientDeliveriNote_Id from CLIENTDELIVERYNOTELINE CDNL where " +
	    			  "\t\t\t\tCDNL.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNL.InvoiceLine_Id is not null ))";
        
	        stmt = con.prepareStatement(sqlStatement);
	        
	        stmt.setLong(1, batchID);
	        
	        rs = stmt.executeQuery();
	
	        if (rs.next())
                return false;
            else
                return true;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
        	DbUtils.close(rs, stmt);
        }
	}

  @Override
  public void updateDelDateInBatch(Transaction trans, long batchID, Date newDate)
    throws ServerArchipelException {
    // Sets the same delivery date on every note of the batch and records the transaction user and
    // current time. The packing-note update runs only after the note update, and the module check
    // failing counts as module absent.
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

      boolean hasRESIDENTDELNOTE = false;
      try {
        hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
      if (hasRESIDENTDELNOTE) {
        stmt.close();
        // The subquery returns the packing notes of all notes in the batch, so they are
        // matched with IN.
        sqlStatement = " update PACKINGNOTE PN "
            + "    set PN.DELIVERYDATE = ?, "
            + "        PN.SYSTEMUSER_ID = ?, "
            + "        PN.TIMESTAMP = ? "
            + "  where PN.PACKINGNOTE_ID IN "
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
    // Returns the client's notes for the web view, newest note number first, going back a
    // configurable number of weeks. Each row carries the weighing category description in the
    // session language, weights and the total out quantity of all lines.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DTOClientDeliveryNoteForWeb> al = null;

    //set history length - read from settings
    int clientDelNoteHistory = 13;
    try {
      // A missing or unreadable CLIENTDELNOTEHISTORY setting falls back to 13 weeks.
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
      // The cut-off is the first day of the current week moved back by the history length in
      // weeks; with 13 weeks that is 91 days earlier, and only notes delivered after that day are
      // returned.
      Date deliveryDate = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(new Date(System.
                                                                                        currentTimeMillis())),
                                                  (clientDelNoteHistory * -7));
      stmt.setDate(3, deliveryDate);

      rs = stmt.executeQuery();
      DTOClientDeliveryNoteForWeb cdl = null;
      al = new ArrayList<DTOClientDeliveryNoteForWeb>(rs.getFetchSize());
      int index = -1;
      while (rs.next()) {
        index = 1;

        cdl = new DTOClientDeliveryNoteForWeb(rs.getLong(index++)); //id
        cdl.setNoteNumber(rs.getLong(index++));
        cdl.setDeliveryDate(rs.getDate(index++));
        cdl.setRemark(rs.getString(index++));
        cdl.setWeightSequenceNumber(rs.getString(index++));
        cdl.setGrossWeight(rs.getDouble(index++));
        cdl.setTareWeight(rs.getDouble(index++));
        // The out-quantity sum is NULL for a note without lines, which getInt turns into 0.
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

  @Override
  public ArrayList getClientDelNotesForDirectInvoice(Transaction trans,
                                                     long businessUnitID,
                                                     ArrayList batches) throws ServerArchipelException {
    // Returns note shells (ID, batch, customer, client, processing unit) for direct invoicing in
    // the given batches: notes of clients whose invoice category has type 1, with at least one
    // line not yet invoiced, invoiced by the given unit or by no unit. batches must hold Batch
    // objects. Results are sorted by customer ID.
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
        Iterator itValue = batches.iterator();
        while (itVar.hasNext() && nrBatches > 0) {
          // Builds the IN list as the iterator advances. Example with three batches: the first
          // pass opens the list with one placeholder and adds a second, j is 2; the second pass
          // adds a third, j becomes 3, equal to the batch count, so the list is closed and the
          // three batch IDs are bound from placeholder 2 on.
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
          if (j != 0 && ( (nrBatches < 1000 && j == nrBatches) || (j % 1000 == 0))) {
            sqlStatement += ")  order by 3";

            if (logger.isDebugEnabled()) {
              logger.debug("sqlStatement = " + sqlStatement);
            }
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, businessUnitID);
            // itValue is a separate iterator over the same list, so batch IDs are bound in list
            // order regardless of how far itVar has moved.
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

  @Override
  public ArrayList getNotInvoicedClientDelNotesDirect(Transaction trans, ArrayList cdnIDs,
      boolean tgForecastGen) throws ServerArchipelException {
    // Reloads the given notes for invoicing when they are closed and have a weighing category,
    // with client billing and invoice-category data. cdnIDs must hold ClientDeliveryNote objects,
    // since each is cast to read its ID. The IN list is built like the one in
    // getClientDelNotesForDirectInvoice, but without a business-unit placeholder, so IDs start at
    // placeholder 1.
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
            // Oracle row locks are taken except during forecast generation; the clause goes before
            // order by as the SQL needs.
            if (isOracleServer() && !tgForecastGen) {
              sqlStatement += " for update of cdn.clientdeliverynote_id ";
            }
            sqlStatement += " order by 6 desc ";

            if (logger.isDebugEnabled()) {
              logger.debug("sqlStatement = " + sqlStatement);
            }
            stmt = con.prepareStatement(sqlStatement);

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
              if (rs.wasNull()) {
                cdn.setWeighingCategory(null);
              }

              //add CDN relevant data - 4-7
              cdn.setGrossWeight(rs.getDouble(4));
              cdn.setTareWeight(rs.getDouble(5));
              cdn.setDeliveryDate(rs.getDate(6));
              cdn.setNoteNumber(rs.getLong(7));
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

  @Override
  public ArrayList updateCDNForSortDeviceScan(Transaction trans, long batchID,
                                              long ltxSortSessionID) throws
      ServerArchipelException {
    // Sets each note's box number from its position in the given sort session and returns the
    // notes in row and position order. A note found in several locations uses its smallest row
    // code and smallest position code. Example: row 3, position 4 gives box 34; the formula
    // assumes positions below 10, otherwise two locations can give the same box.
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
        // One update per note through updateColumn rather than one set-based statement, so the
        // cost grows with the number of notes in the session.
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

  @Override
  public int getSpecialChargeQty(Transaction trans, long specialChargeID, long deliveryNoteID,
                                 int clientInvoicedBasedOn) throws ServerArchipelException {
    // Adds up the quantities of the note's lines that trigger the special charge, either through
    // the product's product group or through the product and finishing-method pair.
    // clientInvoicedBasedOn 0 uses out quantities, any other value in quantities. UNION drops
    // duplicate rows, so two lines with equal quantities count only once.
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

  public String getInvoiceNumber(Transaction trans, long clientDeliveryNoteID) throws
      ServerArchipelException {
    // Collects the distinct invoice numbers linked to the note through its lines, its header or
    // its label print-queue rows, joined by a comma and a space. Each number is appended with a
    // leading separator and the first two characters are cut at the end: numbers 1001 and 1002
    // give 1001, 1002. With no invoice the result is an empty string.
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
        ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {", ", "" + rs.getLong(1)});
      }
      invoiceNumbers = builder.toString();
      rs.close();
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

	/**
	 * Get not yet invoiced client delivery notes for a specified customer, period
	 * and optionally client (-1 for all clients).
	 * 
	 * @param trans                    the transaction
	 * @param tgForecastGen            this method is called for tg forecast
	 *                                 generation if true
	 * @param printQueResidentialLabel this method is called for print que on
	 *                                 residential clients for labels
	 */
	@Override
	public ArrayList getNotInvoicedClientDelNotesForCappedClient(final Transaction trans, final long businessUnitID,
			final long customerID, final long clientID, final Date startDate, final Date endDate,
			final boolean tgForecastGen, final boolean printQueResidentialLabel) throws ServerArchipelException {
		// Variant of getNotInvoicedClientDelNotes for resident clients that also decides through
		// the client's invoice category and client category whether the note belongs in this run.
		// clientID -1 selects notes invoiced for all clients together, a given client selects
		// notes invoiced per client. Rows carry only the invoice-category ID, not its invoice-to
		// and label values.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			/* clientdeliverynote */
			String sqlStatement = "";
			sqlStatement += " select cdn.clientdeliverynote_id, " + "      cdn.client_link_id, "
					+ "      cdn.weighingcategory_link_id, " + "      cdn.grossweight, " + "      cdn.tareweight, "
					+ "      cdn.deliverydate, " + "      cdn.clientdeliverynotenumber, "
					+ "       cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id "
					+ " from clientdeliverynote cdn, " + "       clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic "
					+ " where " + (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "")
					+ "   cdn.customer_link_id = ? and " + "   cdn.client_link_id = cbi.client_id and "
					+ "   cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id "
					+ (tgForecastGen || printQueResidentialLabel ? "" : " and nvl(cdn.invoiceline_id, 0) = 0 ")
					/* always has a closing date */
					+ "   and cdn.closingdate is not null and cdn.status <> ?"
					+ (printQueResidentialLabel ? ""
							: " and cdn.weighingcategory_link_id is not null")
					/*
					 * select only client delivery notes of the given origin or delivered from
					 * startDate on
					 */
					+ "   and (cdn.origin = ? or cdn.deliverydate >= ?)"
					/* select only client delivery notes delivered up to endDate */
					+ "   and cdn.deliverydate <= ?"
					/* check if the client category is to be billed */
					+ "   and cr.client_id = cdn.client_link_id"
					/*
					 * the invoice-to conditions differ between all clients (clientID -1) and a
					 * single client
					 */
					+ (clientID == -1 ? " and ((cic.invoiceto = 0) or"
							+ "     (cic.invoiceto = 2 and"
							+ "          cr.clientcategory_id = (select cci.clientcategory_id "
							+ "                   from clientcategoryinventory cci, inventorycategory ic "
							+ "                   where cci.clientcategory_id = cr.clientcategory_id "
							+ "                  and (cci.invoiceto = 1 ) "
							+ "                  and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
							+ "                  and cci.inventorycategory_id = ic.inventorycategory_id)"
							+ "   ) )"
							: " and ((cic.invoiceto = 1) or" + "     (cic.invoiceto = 2"
									+ "      and (cr.clientcategory_id = (select cci.clientcategory_id "
									+ "                   from clientcategoryinventory cci, inventorycategory ic "
									+ "                   where cci.clientcategory_id = cr.clientcategory_id "
									+ "                  and (cci.invoiceto = 0 or  cci.invoiceto = 2) "
									+ "                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
									+ "                  and cci.inventorycategory_id = ic.inventorycategory_id) or cr.clientcategory_id is null "
									/* no clientCategory */
									+ " )))");
			// The sort by column 6, the delivery date, newest first, is applied only for a single
			// client.
			if (clientID != -1) {
				sqlStatement += " and cdn.client_link_id = ? ";
				sqlStatement += " order by 6 desc ";
			}

			// The Oracle row lock is left out only when the call is both forecast generation and
			// label printing.
			if (isOracleServer() && !(tgForecastGen && printQueResidentialLabel)) {
				sqlStatement += " for update of cdn.clientdeliverynote_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			if (businessUnitID > 0) {
				stmt.setLong(index++, businessUnitID);
			}
			stmt.setLong(index++, customerID);
			// Status 1 is excluded and origin 8 skips the start-date test, as in
			// getNotInvoicedClientDelNotes. The last fixed value is compared with the inventory
			// category's useforinvoicing: 2 for label printing, 4 otherwise.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 8);
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);

			if (clientID != -1) {
				stmt.setLong(index++, clientID);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
				cdn.setClient(new Client(rs.getLong(2)));
				cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
				if (rs.wasNull()) {
					cdn.setWeighingCategory(null);
				}
				cdn.setGrossWeight(rs.getDouble(4));
				cdn.setTareWeight(rs.getDouble(5));
				cdn.setDeliveryDate(rs.getDate(6));
				cdn.setNoteNumber(rs.getLong(7));
				/* client billing info */
				cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
				cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
				cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
				long id = rs.getLong(10);
				if (rs.wasNull()) {
					cdn.setPackingNote(null);
				} else {
					cdn.setPackingNote(new PackingNote(id));
				}
				al.add(cdn);
			}
			rs.close();
			stmt.close();

			/* delivery notes without invoice business unit and without weighing category */
			if (!printQueResidentialLabel) {
				sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, "
						+ "cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, "
						+ "cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id from " + "clientdeliverynote cdn, clientbillinginfo cbi, "
						+ "clientinvoicecategory cic, " + "clientresident cr "
						+ "where nvl(cdn.invoicebusinessunit_id, 0) = 0 and "
						+ "cdn.client_link_id = cbi.client_id and " + "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "
						+ "cdn.customer_link_id = ? and "
						/* forecast generation also selects already invoiced notes */
						+ (tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") + "cdn.closingdate is not null and cdn.status <> ? and "
						+ "nvl(cdn.weighingcategory_link_id, 0) = 0 and "
						+ "(cdn.origin = ? or cdn.deliverydate >= ?) and " + "cdn.deliverydate <= ? "
						/* check if the client category is to be billed */
						+ "   and cr.client_id = cdn.client_link_id"
						/*
						 * the invoice-to conditions differ between all clients (clientID -1) and a
						 * single client
						 */
						+ (clientID == -1 ? " and ((cic.invoiceto = 0) or"
								+ "     (cic.invoiceto = 2 and          cr.clientcategory_id = (select cci.clientcategory_id "
								+ "                   from clientcategoryinventory cci, inventorycategory ic "
								+ "                   where cci.clientcategory_id = cr.clientcategory_id "
								+ "                  and cci.invoiceto = 1 "
								+ "                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
								+ "                  and cci.inventorycategory_id = ic.inventorycategory_id)" + "   ) )"
								: " and ((cic.invoiceto = 1) or" + "     (cic.invoiceto = 2"
										+ "      and (cr.clientcategory_id = (select cci.clientcategory_id "
										+ "                   from clientcategoryinventory cci, inventorycategory ic "
										+ "                   where cci.clientcategory_id = cr.clientcategory_id "
										+ "                  and cci.invoiceto = 0 "
										+ "                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
										+ "                  and cci.inventorycategory_id = ic.inventorycategory_id) or  cr.clientcategory_id is null"
										/* no clientCategory */
										+ " )))");

				if (clientID != -1) {
					sqlStatement += " and cdn.client_link_id = ? ";
				}

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);

				if (clientID != -1) {
					stmt.setLong(index++, clientID);
				}

				rs = stmt.executeQuery();
				while (rs.next()) {
					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					cdn.setWeighingCategory(null);
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
					long id = rs.getLong(10);
					if (rs.wasNull()) {
						cdn.setPackingNote(null);
					} else {
						cdn.setPackingNote(new PackingNote(id));
					}
					al.add(cdn);
				}
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns true if the scanned and counted quantity of the note for the
	 * finishing method has reached maxSort.
	 */
	@Override
	public boolean exceedsMaxSort(final Transaction trans, final long clientDeliveryNoteID, final long finishingMethodID,
			final long maxSort) throws ServerArchipelException {
		// True when the in quantities (scanned plus counted) of the note's lines for the finishing
		// method have reached maxSort. Example: maxSort 50 and a sum of 50 return true, a sum of
		// 49 false. Without such lines the sum is NULL, the comparison yields no row and the
		// result is false.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			sqlStatement = 
					"select 1\n" + 
					"  from dual\n" + 
					" where ? <= (select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" + 
					"               from clientdeliverynoteline cdnl\n" + 
					"              where cdnl.clientdeliverinote_id = ?\n" + 
					"                and cdnl.finishingmethod_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, maxSort);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Search an additional clientDeliveryNote (with additionalTo) which is not
	 * full; if all are full, the last one found is returned
	 */
	@Override
	public ClientDeliveryNote determineAdditionalClientDeliveryNote(final Transaction trans, final long clientDeliveryNoteID, 
			final long finishingMethodID, final long maxSort) throws ServerArchipelException {
		// Looks through the additional notes of the given note that have lines for the finishing
		// method and returns the first whose in quantity is below maxSort. If all are full, the
		// loop ends on the last row, so that note is returned. Returns null when no additional
		// note has such lines; no ORDER BY is given, so the database decides which is first and
		// last.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			sqlStatement = 
					"select sum(cdnl.qtyscannedin + cdnl.qtycountedin),\n" + 
					"       cdnl.clientdeliverinote_id\n" + 
					"  from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" + 
					" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" + 
					"   and cdn.additionaltonote_id = ?\n" + 
					"   and cdnl.finishingmethod_id = ?\n" + 
					" group by cdnl.clientdeliverinote_id\n";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			long sum = -1;
			long cdnID = -1;

			while(rs.next()) {
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);
				
				if (sum < maxSort) {
					break;
				}
			}

			if(cdnID > 0) {
				return new ClientDeliveryNote(cdnID);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/* get current CDN or additionalToCDN that is not full */
	/** Search the clientDeliveryNote (current one first, then with additionalTo) that is not full, the Long is the current packs in ClientDeliveryNote */
	@Override
	public HashMap<ClientDeliveryNote, Long> getNotFullCDN(final Transaction trans, final long clientDeliveryNoteID,
			final long finishingMethodID, final long maxSort)
			throws ServerArchipelException {
		// Returns a one-entry map from the first note that is not full to its current in quantity.
		// The given note has priority 1 and counts 0 when it has no lines for the finishing
		// method; its additional notes have priority 2. Example with maxSort 40: the given note at
		// 40 is excluded, an additional note at 12 is returned with 12. Returns null when every
		// note is full.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		HashMap<ClientDeliveryNote, Long> deliveryNotes = null;
		
		try {
			sqlStatement = 
					"select note_and_count.sumcount, note_and_count.note_id\n" + 
					"  from (select nvl((select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" + 
					"                     from clientdeliverynoteline cdnl\n" + 
					"                    where cdnl.clientdeliverinote_id = ?\n" + 
					"                      and cdnl.finishingmethod_id = ?\n" + 
					"                    group by cdnl.clientdeliverinote_id),\n" + 
					"                   0) sumcount,\n" + 
					"               ? note_id,\n" + 
					"               1 prio\n" + 
					"          from dual\n" + 
					"        union\n" + 
					"        select sum(cdnl.qtyscannedin + cdnl.qtycountedin) sumcount,\n" + 
					"               cdnl.clientdeliverinote_id note_id,\n" + 
					"               2 prio\n" + 
					"          from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" + 
					"         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" + 
					"           and cdn.additionaltonote_id = ?\n" + 
					"           and cdnl.finishingmethod_id = ?\n" + 
					"         group by cdnl.clientdeliverinote_id) note_and_count\n" + 
					" where note_and_count.sumcount < ?\n" + 
					" order by prio";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			// The given note's ID is bound three times: for its own sum, as the selected note ID,
			// and as the parent of the additional notes.
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, maxSort);
			rs = stmt.executeQuery();

			long sum = -1;
			long cdnID = -1;

			if(!rs.next()) {
				return null;
			}
			
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);
				

			deliveryNotes = new HashMap<ClientDeliveryNote, Long>();
			deliveryNotes.put(new ClientDeliveryNote(cdnID), sum);
			return deliveryNotes;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public long duplicateClientDeliveryNote(final Transaction trans, final long clientDeliveryNoteID, final long batchID)
			throws ServerArchipelException {
		// Copies a note's row into a new note that is additional to it, with a new ID, a new note
		// number from the session unit's sequence and a sequence number one above the batch's
		// highest. Batch, client, weights, dates and the rest come from the source row; columns
		// not listed, such as status and packing note, are left to the database. batchID only
		// feeds the sequence number. Returns -1 when no ID could be obtained.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		long newCDNID = -1;
		try {
			String sqlStatement = "insert into clientdeliverynote\n"
					+ "  (CLIENTDELIVERYNOTE_ID,\n" + "   CLIENTDELIVERYNOTENUMBER,\n"
					+ "   SEQUENCENUMBER,\n" + "   ADDITIONALTONOTE_ID,\n" + "   PROCESSBUSINESSUNIT_ID,\n"
					+ "   INVOICEBUSINESSUNIT_ID,\n" + "   BATCH_ID,\n" + "   CUSTOMER_LINK_ID,\n"
					+ "   CLIENT_LINK_ID,\n" + "   NAME,\n" + "   STREET,\n" + "   ZIPCODE,\n"
					+ "   CITY,\n" + "   STATE,\n" + "   ROOMNUMBER,\n" + "   ROUTE_ID,\n"
					+ "   STOPNUMBER,\n" + "   ORIGIN,\n" + "   WEIGHINGCATEGORY_LINK_ID,\n"
					+ "   TAREWEIGHT,\n" + "   GROSSWEIGHT,\n" + "   WEIGHTDECIMALS,\n"
					+ "   WEIGHINGSEQUENCENUMBER,\n" + "   WEIGHINGTIMESTAMP,\n" + "   STARTINSCAN,\n"
					+ "   STARTOUTSCAN,\n" + "   DELIVERYDATE,\n" + "   CREATIONDATE,\n"
					+ "   CREATIONUSER_ID,\n" + "   CLOSINGDATE,\n" + "   CLOSINGUSER_ID,\n"
					+ "   BOXNUMBER,\n" + "   SYSTEMUSER_ID,\n" + "   TIMESTAMP,\n" + "   REMARK,\n"
					+ "   INVOICELINE_ID,\n" + "   WEIGHTPRICE,\n" + "   INVOICEWEIGHT)\n" + "  select ?,\n"
					+ "         ?,\n" + "         ?,\n" + "         ?,\n"
					+ "         cdn.PROCESSBUSINESSUNIT_ID,\n" + "         cdn.INVOICEBUSINESSUNIT_ID,\n"
					+ "         cdn.BATCH_ID,\n" + "         cdn.CUSTOMER_LINK_ID,\n"
					+ "         cdn.CLIENT_LINK_ID,\n" + "         cdn.NAME,\n" + "         cdn.STREET,\n"
					+ "         cdn.ZIPCODE,\n" + "         cdn.CITY,\n" + "         cdn.STATE,\n"
					+ "         cdn.ROOMNUMBER,\n" + "         cdn.ROUTE_ID,\n"
					+ "         cdn.STOPNUMBER,\n" + "         cdn.ORIGIN,\n"
					+ "         cdn.WEIGHINGCATEGORY_LINK_ID,\n" + "         cdn.TAREWEIGHT,\n"
					+ "         cdn.GROSSWEIGHT,\n" + "         cdn.WEIGHTDECIMALS,\n"
					+ "         cdn.WEIGHINGSEQUENCENUMBER,\n" + "         cdn.WEIGHINGTIMESTAMP,\n"
					+ "         cdn.STARTINSCAN,\n" + "         cdn.STARTOUTSCAN,\n"
					+ "         cdn.DELIVERYDATE,\n" + "         cdn.CREATIONDATE,\n"
					+ "         cdn.CREATIONUSER_ID,\n" + "         cdn.CLOSINGDATE,\n"
					+ "         cdn.CLOSINGUSER_ID,\n" + "         cdn.BOXNUMBER,\n"
					+ "         cdn.SYSTEMUSER_ID,\n" + "         cdn.TIMESTAMP,\n"
					+ "         cdn.REMARK,\n" + "         cdn.INVOICELINE_ID,\n"
					+ "         cdn.WEIGHTPRICE,\n" + "         cdn.INVOICEWEIGHT\n"
					+ "    from clientdeliverynote cdn\n" + "   where cdn.clientdeliverynote_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			newCDNID = getTableNextID(con, "CLIENTDELIVERYNOTE");
			stmt.setLong(1, newCDNID);
			// The number comes from the sequence of the session's current business unit, not from
			// the source note's processing unit.
			stmt.setLong(2, getNoteNumber(trans, getSession().getCurrentBusinessUnit().getCode()));
			stmt.setLong(3, getHighestSequenceNumberInBatch(trans, batchID) + 1);
			stmt.setLong(4, clientDeliveryNoteID);
			stmt.setLong(5, clientDeliveryNoteID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return newCDNID;
	}

	@Override
	public void cancelClientDeliveryNote(final Transaction trans, final long cdnID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			if (cdnID == -1)
				return;
			String sqlStatement = "update clientdeliverynote set status = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, cdnID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

    @Override
    public void exportToSaperionPDFArchiving(Transaction trans, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {
        // Exports each closed, not yet archived note of the plant's processing units through the
        // given process, then marks it archived and commits. Each note is committed on its own, so
        // a failure partway leaves the earlier notes archived and marked. The invoicing unit comes
        // from an outer join and carries only its code.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select cdn.clientdeliverynote_id, "
                + "cdn.clientdeliverynotenumber,\n"
                + "       bu.businessunit_id,\n"
                + "       bu.code,\n"
                + "       ibu.code,\n"
                + "       c.customer_id,\n"
                + "       c.customernumber,\n"
                + "       cl.clientnumber,\n"
                + "       cdn.deliverydate\n"
                + "  from clientdeliverynote cdn left outer join businessunit ibu on cdn.invoicebusinessunit_id = ibu.businessunit_id,\n"
                + "       businessunit       bu,\n"
                + "       customer           c,\n"
                + "       client             cl\n"
                + " where cdn.processbusinessunit_id = bu.businessunit_id\n"
                + "   and cdn.customer_link_id = c.customer_id\n"
                + "   and cdn.client_link_id = cl.client_id\n"
                + "   and bu.plant_id = ?\n"
                + "   and cdn.closingdate is not null\n"
                + "   and cdn.pdfarchived = ?\n";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "N");
            rs = stmt.executeQuery();
            // iterate the result set
            ClientDeliveryNote note = null;
            while (rs.next()) {
                index = 1;
                note = new ClientDeliveryNote(rs.getLong(index++)); //1
                note.setNoteNumber(rs.getLong(index++));
                BusinessUnit businessUnit = new BusinessUnit(rs.getLong(index++));
                businessUnit.setCode(rs.getString(index++)); //4
                note.setProcessBU(businessUnit);
                String code = rs.getString(index++);
                // A NULL invoicing-unit code leaves the note without an invoicing unit.
                if (!rs.wasNull()) {
                    BusinessUnit invoicingBusinessUnit = new BusinessUnit();
                    invoicingBusinessUnit.setCode(code);
                    note.setInvoiceBU(invoicingBusinessUnit);
                }
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                note.setCustomer(customer);
                Client client = new Client();
                client.setClientNumber(rs.getLong(index++));
                note.setClient(client);
                note.setDeliveryDate(rs.getDate(index++));
                // exporteren naar Saperion PDF archiving systeem
                process.exportClientDeliveryNote(note);
                // bestand gegenereerd dus pdfarchived veld op de clientdeliverynote aanpassen
                updateColumn(trans, "clientdeliverynote", "pdfarchived", note.getID(), "Y");
                // The commit sits inside the loop, before the next row is read, so the result set
                // must stay usable across commits on this connection.
                trans.commit();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(Transaction trans, long batchID) throws ServerArchipelException {
        // Returns DTOs for all notes of the batch with their lines, or null when the batch has no
        // notes. NULL foreign keys and weights become 0 through getLong and getDouble. The batch
        // date is fetched by a subquery on every row, which is why the batch ID is bound twice,
        // and lines are loaded with one call per note.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOClientDeliveryNote> list = null;
        try {
            String sqlStatement = "select cdn.clientdeliverynote_id,\n" //1
                    + "       cdn.customer_link_id,\n"
                    + "       cdn.client_link_id,\n"
                    + "       cdn.deliverydate,\n"
                    + "       cdn.closingdate,\n"
                    + "       cdn.weighingcategory_link_id,\n"
                    + "       cdn.grossweight,\n"
                    + "       cdn.tareweight,\n"
                    + "       cdn.processbusinessunit_id,\n"
                    + "       cdn.invoicebusinessunit_id,\n"
                    + "       (select b.batchdate from batch b where b.batch_id=?),\n"
                    + "       cdn.packingnote_id\n"
                    + "  from clientdeliverynote cdn\n"
                    + " where cdn.batch_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, batchID);
            rs = stmt.executeQuery();
            // iterate the result set
            while (rs.next()) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                DTOClientDeliveryNote note = new DTOClientDeliveryNote(rs.getLong(1));
                note.setCustomerID(rs.getLong(2));
                note.setClientID(rs.getLong(3));
                note.setDeliveryDate(rs.getDate(4));
                note.setClosingDate(rs.getDate(5));
                note.setWeighingCategoryID(rs.getLong(6));
                note.setGrossWeight(rs.getDouble(7));
                note.setTareWeight(rs.getDouble(8));
                note.setProcessBussinesUnitID(rs.getLong(9));
                note.setInvoiceBussinesUnitID(rs.getLong(10));
                note.setBatchDate(rs.getDate(11));
                note.setPackingNoteID(rs.getLong(12));
                note.setNoteLines(pdClientDeliveryNoteLine.loadAll(trans, note.getID(), false));
                list.add(note);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ClientDeliveryNote getClientDelNoteForEmptyBox(Transaction trans, long clientID, long batchID) throws ServerArchipelException {
        // Returns ID and emptied flag of the client's first note in the batch as the database
        // returns it, or null when there is none.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.EMPTIED"
                    + " from CLIENTDELIVERYNOTE CDN "
                    + "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            rs = stmt.executeQuery();
            // iterate the result set
            if (rs.next()) {
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setEmptied(rs.getInt(2));
                return cdn;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
        // Groups the out quantities of the batch's note lines for building residential delivery
        // notes, one row per customer, department, distribution point, delivery point, business
        // units, product, size and finishing method. Only notes without a packing note or whose
        // packing note does not have status code 30 are used, and lines summing to 0 are dropped.
        // Department and distribution data come from the resident's room or else the private
        // person, through nvl.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ResidentialDeliveryNoteLine> list = null;
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
        try {
            // The invoicing unit is the note's own, else the largest invoicing unit among its
            // lines, else the processing unit.
            String sqlStatement = "select cdn.customer_link_id, "
                    + "       nvl(d1.department_id, d2.department_id), "
                    + "       nvl(d1.occupancy, d2.occupancy), "
                    + "       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "       nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), "
                    + "       nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), "
                    + "       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "       cdn.processbusinessunit_id, "
                    + "       (select bu.code from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) processBuCode, "
                    + "       (select bu.plant_id from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) plantID, "
                    + "       cdn.internalprocessingbu_id, "
                    + "       coalesce(max(cdn.invoicebusinessunit_id), max(cdnl.invoicebusinessunit_id), cdn.processbusinessunit_id) invoicebusinessunit_id, "
                    + "       max(cdn.packingnote_id), "
                    + "       min(cdn.deliverydate), "
                    + "       min(cdn.route_id), "
                    + "       min(cdn.stopnumber), "
                    + "       min(cdn.routecontrol_id), "
                    + "       min(cdn.stop_id), "
                    + "       cdnl.product_link_id, "
                    + "       (select p.packingsequence from product p where p.product_id = cdnl.product_link_id) packingsequence, "
                    + "       (select p.typeofmerchandise from product p where p.product_id = cdnl.product_link_id) tom, "
                    + "       cdnl.sizedefinition_link_id, "
                    + "       cdnl.finishingmethod_id, "
                    + "       sum(cdnl.qtyscannedout + cdnl.qtycountedout) "
                    + "  from clientdeliverynote cdn "
                    + "  left outer join packingnote pn     on cdn.packingnote_id = pn.packingnote_id, "
                    + "clientdeliverynoteline cdnl, "
                    + " client c "
                    + "  left outer join(clientresident cr "
                    + "  join(departmentroom dr "
                    + "  join(distributionpoint dp1 "
                    + "  join department d1     on dp1.department_id = d1.department_id) "
                    + "on dr.distributionpoint_id = dp1.distributionpoint_id) "
                    + "on cr.departmentroom_id = dr.departmentroom_id) "
                    + "on c.client_id = cr.client_id "
                    + "  left outer join(clientprivateperson cpp "
                    + "  join(distributionpoint dp2 "
                    + "  join department d2     on dp2.department_id = d2.department_id) "
                    + "on cpp.distributionpoint_id = dp2.distributionpoint_id) "
                    + "on c.client_id = cpp.client_id "
                    + " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id "
                    + "   and cdn.client_link_id = c.client_id "
                    + "   and cdn.batch_id = ? "
                    + "   and (cdn.packingnote_id is null or "
                    + "       (cdn.packingnote_id is not null and pn.status_id <> ?)) "
                    // presort closed (or unknown), RDN created for it, or the current presort
                    + "   and (nvl((select pb.closed "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' "
                    + "        or nvl((select pb.rdncreated "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 1) = 1 "
                    + "        or cdn.presortnumber = ?) "
                    + " group by cdn.customer_link_id, "
                    + "          nvl(d1.department_id, d2.department_id), "
                    + "          nvl(d1.occupancy, d2.occupancy), "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), "
                    + "          nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          cdnl.product_link_id, "
                    + "          cdnl.sizedefinition_link_id, "
                    + "          cdnl.finishingmethod_id "
                    + " having sum(cdnl.qtyscannedout + cdnl.qtycountedout) <> 0 "
                    + " order by cdn.customer_link_id, "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          max(cdn.packingnote_id), "
                    + "          min(cdn.deliverydate) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, statusPNProcessed);
            stmt.setInt(3, presortNumber);
            rs = stmt.executeQuery();
            // iterate the result set
            while (rs.next()) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                int index = 1;
                ResidentialDeliveryNoteLine rdn = new ResidentialDeliveryNoteLine();
                // IDs from NULL columns, such as a missing department or delivery point, become
                // shells with ID 0, since these reads have no wasNull check.
                rdn.setCustomer(new Customer(rs.getLong(index++))); //01
                rdn.setDepartment(new Department(rs.getLong(index++)));
                rdn.getDepartment().setOccupancy(rs.getShort(index++));
                rdn.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                rdn.getDistributionPoint().setRemarkOnPackingNote(rs.getString(index++));
                rdn.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(index++));
                rdn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                rdn.setProcessBU(new BusinessUnit(rs.getLong(index++))); //08
                rdn.getProcessBU().setCode(rs.getString(index++));
                rdn.getProcessBU().setPlant(new Plant(rs.getLong(index++)));
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setInternalBU(null);
                } else {
                    rdn.setInternalBU(new BusinessUnit(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setInvoiceBU(null);
                } else {
                    rdn.setInvoiceBU(new BusinessUnit(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setPackingNote(null);
                } else {
                    rdn.setPackingNote(new PackingNote(id));
                }
                rdn.setDeliveryDate(rs.getDate(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rdn.setRoute(null);
                } else {
                    rdn.setRoute(new Route(id));
                }
                rdn.setStopNumber(rs.getInt(index++));
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    rdn.setRouteControl(new RouteControl(id));
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    rdn.setStop(new Stop(id));
                }
                rdn.setProduct(new Product(rs.getLong(index++)));
                rdn.getProduct().setPackingSequence(rs.getInt(index++));
                rdn.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                rdn.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                rdn.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                rdn.setQtyOut(rs.getInt(index++)); // aantal uit in het aantal component eenheid
                list.add(rdn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
        // Weight counterpart of the line grouping: sums gross and tare weights of the batch's
        // weighed notes per customer, department, distribution and delivery point, business units
        // and weighing category, with the same packing-note and presort conditions. Grouping also
        // uses department, remarks and occupancy, so one distribution point can give several rows.
        // Internal and invoicing units become shells with ID 0 when NULL.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ResidentialDeliveryNoteLineWeight> list = null;
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
        try {
            String sqlStatement = "select cdn.customer_link_id,"
                    + "        nvl(dr.distributionpoint_id, cpp.distributionpoint_id),"
                    + "        nvl(dp1.deliverypoint_id, dp2.deliverypoint_id),"
                    + "        cdn.processbusinessunit_id,"
                    + "        cdn.internalprocessingbu_id,"
                    + "        max(cdn.invoicebusinessunit_id),"
                    + "        cdn.weighingcategory_link_id,"
                    + "        sum(cdn.grossweight),"
                    + "        sum(cdn.tareweight),"
                    + "        max(cdn.weightdecimals),"
                    + "        max(cdn.weighingtimestamp) "
                    + "  from clientdeliverynote cdn "
                    + "  left outer join packingnote pn     on cdn.packingnote_id = pn.packingnote_id, "
                    + " client c "
                    + "  left outer join(clientresident cr "
                    + "  join(departmentroom dr "
                    + "  join(distributionpoint dp1 "
                    + "  join department d1     on dp1.department_id = d1.department_id) "
                    + "on dr.distributionpoint_id = dp1.distributionpoint_id) "
                    + "on cr.departmentroom_id = dr.departmentroom_id) "
                    + "on c.client_id = cr.client_id "
                    + "  left outer join(clientprivateperson cpp "
                    + "  join(distributionpoint dp2 "
                    + "  join department d2     on dp2.department_id = d2.department_id) "
                    + "on cpp.distributionpoint_id = dp2.distributionpoint_id) "
                    + "on c.client_id = cpp.client_id "
                    + " where cdn.client_link_id = c.client_id "
                    + "   and cdn.batch_id = ? "
                    + "   and (cdn.packingnote_id is null or "
                    + "       (cdn.packingnote_id is not null and pn.status_id <> ?)) "
                    + "   and cdn.weighingcategory_link_id is not null "
                    + "   and (nvl((select pb.closed "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' "
                    + "        or nvl((select pb.rdncreated "
                    + "          from presortbatch pb "
                    + "         where pb.batch_id = cdn.batch_id "
                    + "           and pb.presortnumber = cdn.presortnumber), 1) = 1 "
                    + "        or cdn.presortnumber = ?) "
                    + " group by cdn.customer_link_id, "
                    + "          nvl(d1.department_id, d2.department_id), "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), "
                    + "          nvl(dp2.remarkondeliverynote, dp2.remarkondeliverynote), "
                    + "          nvl(d1.occupancy, d2.occupancy), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          cdn.weighingcategory_link_id "
                    + " order by cdn.customer_link_id, "
                    + "          nvl(d1.department_id, d2.department_id), "
                    + "          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), "
                    + "          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), "
                    + "          cdn.processbusinessunit_id, "
                    + "          cdn.internalprocessingbu_id, "
                    + "          cdn.weighingcategory_link_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, statusPNProcessed);
            stmt.setInt(3, presortNumber);
            rs = stmt.executeQuery();
            // iterate the result set
            while (rs.next()) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                int index = 1;
                ResidentialDeliveryNoteLineWeight rdnw = new ResidentialDeliveryNoteLineWeight();
                rdnw.setCustomer(new Customer(rs.getLong(index++))); //01
                rdnw.setDistributionPoint(new DistributionPoint(rs.getLong(index++))); //2
                rdnw.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++))); //3
                rdnw.setProcessBU(new BusinessUnit(rs.getLong(index++)));
                rdnw.setInternalBU(new BusinessUnit(rs.getLong(index++))); //5
                rdnw.setInvoiceBU(new BusinessUnit(rs.getLong(index++))); //6
                rdnw.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
                rdnw.setGrossWeight(rs.getDouble(index++));
                rdnw.setTareWeight(rs.getDouble(index++));
                rdnw.setWeightDecimals(rs.getInt(index++));
                rdnw.setWeighingtimestamp(rs.getTimestamp(index++));
                list.add(rdnw);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

	/**
	 * Opdateert de leveringsbonnetjes van {@link clientdeliverynote.packingnote_id} met de opgegeven {@param packingNoteID}
	 * De {@param batchID}, {@param customerID}, {@param distributionPointID}, {@param deliveryPointID}, {@param processBuID} en {@param internalBuID}
	 * worden ook nog gebruikt als selectiecriteria.
	 *
	 * @throws ServerArchipelException
	 *
	 */
	  @Override
	public void setPackingNoteForClientDeliveryNotes(Transaction trans,
			long packingNoteID, long batchID, long customerID,
			long distributionPointID, long deliveryPointID,
			long processBuID, long internalBuID, int presortNumber) throws ServerArchipelException {
		// Links the packing note to every note of the batch that matches the grouping key of
		// getClientDelNoteLinesNotCompletedPN (customer, distribution point, delivery point,
		// processing unit, internal unit) and its packing-note and presort conditions, so the
		// notes behind one grouped row share the packing note. internalBuID 0 or below matches
		// notes without an internal unit.
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
		try{
			String sqlStatement =
				"update clientdeliverynote " +
				"   set packingnote_id = ?, " +
				"       systemuser_id = ?, " +
				"       timestamp = ? " +
				" where clientdeliverynote_id in " +
				"       (select cdn.clientdeliverynote_id " +
				"          from clientdeliverynote cdn " +
				"         left outer join packingnote pn\n" +
				"             on cdn.packingnote_id = pn.packingnote_id, " +
				"          client c " +
				"          left outer join(clientresident cr " +
				"          join(departmentroom dr " +
				"          join distributionpoint dp1 " +
				"            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"          left outer join(clientprivateperson cpp " +
				"          join distributionpoint dp2 " +
				"            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				"         where cdn.client_link_id = c.client_id " +
				"           and cdn.batch_id = ? " +
				"           and cdn.customer_link_id = ? " +
				"           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? " +
				"           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? " +
				"           and cdn.processbusinessunit_id = ? " +
				(internalBuID>0?
				"           and cdn.internalprocessingbu_id = ? ":
				"           and cdn.internalprocessingbu_id is null ") +
				"           and (cdn.packingnote_id is null or\n" +
				"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
				"           and (nvl((select pb.closed\n" +
				"                      from presortbatch pb\n" +
				"                     where pb.batch_id = cdn.batch_id\n" +
				"                       and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"                 or nvl((select pb.rdncreated " +
				"                          from presortbatch pb " +
				"                         where pb.batch_id = cdn.batch_id " +
				"                          and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"                 or cdn.presortnumber = ?)) "
			;
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order: packing note, user, time, the five key values, the internal unit only
			// when positive, then the status of code 30 and the presort number.
			stmt.setLong(idx++, packingNoteID);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, processBuID);
			if(internalBuID>0)
				stmt.setLong(idx++, internalBuID);
			stmt.setLong(idx++, statusPNProcessed);
			stmt.setInt(idx++, presortNumber);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Update een aantal velden van de tabel CLIENTDELIVERYNOTE die te maken hebben met de leveringsdatum,
	 * de rit en de Stop
	 * In de where-clause wordet naast de PK ook gebruik gemaakt van de business-keys
	 *
	 * @throws ServerArchipelException
	 */
	  @Override
	public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(Transaction trans, Date delDate, long routeID, 
			int stopNumber, 
	        long routeControlID, long stopID,
	        long batchID, long customerID, long distributionPointID, long deliveryPointID, 
			long processBuID, long internalBuID, int presortNumber) throws ServerArchipelException {
		// Writes delivery date, route, stop number, route control and stop onto the same set of
		// notes that setPackingNoteForClientDeliveryNotes selects. Any route, stop-number,
		// route-control or stop value of 0 or below is stored as NULL.
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
		try{
			String sqlStatement =
				"update clientdeliverynote " +
				"   set deliverydate  \t= ?, " +
				"       route_id      \t= ?, " +
				"       stopnumber    \t= ?, " +
				"       routecontrol_id = ?, " +
				"       stop_id    \t\t\t= ?, " +
				"       systemuser_id \t= ?, " +
				"       timestamp     \t= ? " +
				" where clientdeliverynote_id in " +
				"       (select cdn.clientdeliverynote_id " +
				"          from clientdeliverynote cdn " +
				"         left outer join packingnote pn\n" +
				"             on cdn.packingnote_id = pn.packingnote_id, " +
				"          client c " +
				"          left outer join(clientresident cr " +
				"          join(departmentroom dr " +
				"          join distributionpoint dp1 " +
				"            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"          left outer join(clientprivateperson cpp " +
				"          join distributionpoint dp2 " +
				"            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				"         where cdn.client_link_id = c.client_id " +
				"           and cdn.batch_id = ? " +
				"           and cdn.customer_link_id = ? " +
				"           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? " +
				"           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? " +
				"           and cdn.processbusinessunit_id = ? " +
				(internalBuID>0?
				"           and cdn.internalprocessingbu_id = ? ":
				"           and cdn.internalprocessingbu_id is null ") +
				"           and (cdn.packingnote_id is null or\n" +
				"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
				"           and (nvl((select pb.closed " +
				"                  from presortbatch pb " +
				"                 where pb.batch_id = cdn.batch_id " +
				"                   and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"                or nvl((select pb.rdncreated " + 
				"                  from presortbatch pb " +
				"                 where pb.batch_id = cdn.batch_id " +
				"                   and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"                or cdn.presortnumber = ?)) "
			;
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, delDate);
			if(routeID>0)	stmt.setLong(idx++, routeID);
			else		stmt.setNull(idx++, Types.NUMERIC); 
			if(stopNumber>0)stmt.setInt(idx++, stopNumber);
			else		    stmt.setNull(idx++, Types.NUMERIC);
			if(routeControlID>0)stmt.setLong(idx++, routeControlID);
			else		    stmt.setNull(idx++, Types.NUMERIC);
			if(stopID>0)	stmt.setLong(idx++, stopID);
			else		    stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, processBuID);
			if(internalBuID>0)
				stmt.setLong(idx++, internalBuID);
			stmt.setLong(idx++, statusPNProcessed);
			stmt.setInt(idx++, presortNumber);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Zet de leveringsdatum van het aanwezigheidsbonnetje waaraan het opgegeven klantbonnetje gekoppeld is.
	 *
	 * @throws ServerArchipelException
	 */ 
	@Override
	public void syncDeliveryDateWithResidentialDeliveryNote(Transaction trans, long clientDeliveryNoteId, Date newDeliveryDate) throws ServerArchipelException {
		// Copies the new delivery date to the packing note of the given note; a note without a
		// packing note makes the subquery NULL, so no row is updated.
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		try{
			String sqlStatement =
				"UPDATE packingnote n \n" +
				"SET n.deliverydate = ?, n.systemuser_id = ?, n.timestamp = ? \n" +
				"WHERE n.packingnote_id = (SELECT cdn.packingnote_id FROM clientdeliverynote cdn \n" +
				"                          WHERE cdn.clientdeliverynote_id = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, newDeliveryDate);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, clientDeliveryNoteId);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Haalt de aanwezigheidsbonnetjes op die aan de klantbonnetjes van een batch gekoppeld zijn
     * (bij een presortNumber groter dan 0 alleen die van dat presortnummer).
     * Geeft een ArrayList van aanwezigheidsbonnetjes terug (hierin hebben we de klant van het klantbonnetje bewaard)
     * 
	 * @throws ServerArchipelException 
     */
    @Override
    public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
    	  // Returns the distinct packing notes of the batch's notes, optionally for one presort,
    	  // each with note number and the note's customer placed under empty distribution-point
    	  // and department objects. A packing note shared by notes of two customers appears once
    	  // per customer.
    	  Connection con = trans.getConnection();
    	  PreparedStatement stmt = null;
          ResultSet rs = null;
          ArrayList<PackingNote> rdns = new ArrayList<PackingNote>(); 
          PackingNote pn = null;
          String sqlStatement = null;

          try {
            sqlStatement = "select distinct pn.packingnote_id, pn.notenumber, cdn.customer_link_id\n"+
            "  from clientdeliverynote cdn, \n"+
            "       packingnote pn\n"+
            " where cdn.batch_id = ?\n" +
            			(presortNumber>0? "   and cdn.presortnumber = ?\n":"")+
            "   and cdn.packingnote_id = pn.packingnote_id";
              stmt = con.prepareStatement(sqlStatement);
              int index = 1;
              stmt.setLong(index++, batchID);
              if(presortNumber>0) {
              	stmt.setInt(index++, presortNumber);
              }
              rs = stmt.executeQuery();
              while (rs.next()) {
            	  	pn = new PackingNote(rs.getLong(1));
            	  	pn.setNoteNumber(rs.getLong(2));
            	  	pn.setDistributionPoint(new DistributionPoint());
            	  	pn.getDistributionPoint().setDepartment(new Department());
            	  	pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(3)));
                    rdns.add(pn);
              }

              return rdns;
          }catch(Exception ex){
              ExceptionHandlerServer.handle(ex);
              return null;
          }finally{
              DbUtils.close(rs, stmt);
          }
    }

    /**
     * Updates the Date and routeinfo in the delivery note with the given id
     * @param trans
     * @param cdnID
     * @param newDate
     * @throws ServerArchipelException
     */
	@Override
	public void updateDelDateAndRouteInfo(Transaction trans, long cdnID, 
			Date newDate, 
			long routeID, 
			int stopNumber, 
	        long routeControlID, 
	        long stopID) throws ServerArchipelException {
		// Writes delivery date and route data onto one note; route, stop number, route control and
		// stop of 0 or below are stored as NULL, as in the batch-wide variant.
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		try{
			String sqlStatement =
				"update clientdeliverynote " +
				"   set deliverydate  	= ?, " +
				"       route_id      	= ?, " +
				"       stopnumber    	= ?, " +
				"       routecontrol_id = ?, " +
				"       stop_id    		= ?, " +
				"       systemuser_id 	= ?, " +
				"       timestamp     	= ? " +
				" where clientdeliverynote_id = ?";
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, newDate);
			if (routeID>0) 		stmt.setLong(idx++, routeID); 		else stmt.setNull(idx++, Types.NUMERIC); 
			if (stopNumber>0) 	stmt.setInt(idx++, stopNumber); 	else stmt.setNull(idx++, Types.NUMERIC);
			if (routeControlID>0)stmt.setLong(idx++, routeControlID);else stmt.setNull(idx++, Types.NUMERIC);
			if (stopID>0) 		stmt.setLong(idx++, stopID); 		else stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, cdnID);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}		
	}

	/**
	 * Zet de sluitingsdatum op alle klantbonnetjes van de batch die nog geen sluitingsdatum hebben.
	 *
	 * @param trans
	 * @param batchID
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateClosingDate(Transaction trans, long batchID) throws ServerArchipelException {
		// -1 means every presort of the batch.
		updateClosingDate(trans, batchID, -1);
	}

	/**
	 * Zet de sluitingsdatum op de klantbonnetjes van de batch die nog geen sluitingsdatum hebben;
	 * bij een presortNumber groter dan 0 alleen voor dat presortnummer.
	 */
	@Override
	public void updateClosingDate(Transaction trans, long batchID, long presortNumber) throws ServerArchipelException {
		// Stamps the current time as closing date on the batch's notes that have none, limited to
		// one presort when presortNumber is positive. Notes already closed keep their date, so
		// repeated calls only close the rest; the number of closed notes is logged when positive.
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		try{
			String sqlStatement =
				"update clientdeliverynote cdn\n" +
				"   set cdn.closingdate = ?\n" +
				" where cdn.batch_id = ?\n"+
				"   and cdn.closingdate is null";
			if (presortNumber>0) {
				sqlStatement+=" and cdn.presortnumber = ?";
			}
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, batchID);
			if (presortNumber>0) {
				stmt.setLong(idx++, presortNumber);
			}
			int numberOfUpdates = stmt.executeUpdate();
			if(numberOfUpdates>0){
				ExceptionHandlerServer.addToLogOnly("A number of "+numberOfUpdates+" client delivery notes have been updated for closing date!");
			}
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
    }

	/**
	 * Maakt op de cdn's een nieuwe koppeling met de nieuwe stop
	 * @param trans
	 * @param oldStopID
	 * @param newStopID
	 * @param rc
	 * @param stopnr
	 * @throws ServerArchipelException
	 */
	  @Override
	public void updateClientDeliveryNotesForMoveStop(Transaction trans, 
			long oldStopID,
	        long newStopID,
	        RouteControl rc,
	        int stopnr, Date newDate) throws ServerArchipelException {
		// Moves every note on the old stop to the new stop, setting route control, stop number and
		// the route of the route control. The delivery date changes only when newDate is given,
		// which also moves the old-stop placeholder one position later. rc must carry a route.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update clientdeliverynote set stop_id = ?, routecontrol_id = ?, stopnumber = ?, route_id = ?, " +
					"systemuser_id = ?, timestamp = ? ";
			if (newDate!=null)
				sqlStatement += ", deliverydate = ? ";
			sqlStatement += "where " +
			                "stop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,newStopID);
			stmt.setLong(idx++,rc.getID());
			stmt.setLong(idx++,stopnr);
			stmt.setLong(idx++,rc.getRoute().getID());
			stmt.setLong(idx++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis()));
			if (newDate!=null)
				stmt.setDate(idx++,newDate);
			stmt.setLong(idx++,oldStopID);
			stmt.executeUpdate();
		}catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Verwijdert de koppeling van de opgegeven stop met alle gekoppelde cdn's
	 * @param trans
	 * @param stopID
	 * @throws ServerArchipelException
	 */
	  @Override
	public void updateClientDeliveryNotesForCancelStop(Transaction trans, 
			long stopID) throws ServerArchipelException {
		// Wraps the single stop ID in a list so both forms share one statement.
		ArrayList stopList = new ArrayList();
		stopList.add( new Stop(stopID));
		updateClientDeliveryNotesForCancelStop(trans, stopList);
	}

	@Override
	public void updateClientDeliveryNotesForCancelStop(Transaction trans,
			ArrayList stopList) throws ServerArchipelException {
		// Detaches the notes of all given stops: stop, route control and route become NULL and the
		// stop number 0. Stop IDs are bound from placeholder 3 after user and time; with two stops
		// they take placeholders 3 and 4. stopList must hold Stop objects.
		if (stopList==null || stopList.size()==0) return;
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;
		try{
			sqlStatement =
				"update clientdeliverynote " +
				"set stop_id = null, routecontrol_id = null, stopnumber = 0, route_id = null, " +
				"systemuser_id = ?, timestamp = ? " +
				"where stop_id in ("+getParams(stopList.size())+")";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
			Stop l_st;
			for (int i=0;i<stopList.size();i++){
				l_st=(Stop)stopList.get(i);
				stmt.setLong(i+3,l_st.getID());
			}
			stmt.executeUpdate();
		}catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {
				DbUtils.close(stmt);
			}catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Veranderd het stopnummer van de CDN's die gekoppeld zijn aan de opgegeven stop
	 * @param trans
	 * @param stopID
	 * @param stopnr
	 * @throws ServerArchipelException
	 */
  	  @Override
	public void updateClientDeliveryNotesForStopNumber(Transaction trans, 
            long stopID,
            int stopnr) throws ServerArchipelException {
    	// Sets a new stop number on all notes of the stop without touching route or route control.
    	Connection con=trans.getConnection();
    	PreparedStatement stmt=null;
    	String sqlStatement = null;
    	try{
    		sqlStatement =
    			"update clientdeliverynote " +
    			"set stopnumber = ?," +
    			"systemuser_id = ?," +
    			"timestamp = ? " +
    			"where stop_id = ? ";
    		stmt=con.prepareStatement(sqlStatement);
    		stmt.setInt(1,stopnr);
    		stmt.setLong(2,getSession().getSysUserProfile().getID());
    		stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(4,stopID);
    		stmt.executeUpdate();
    	}catch (SQLException ex){
    		ExceptionHandlerServer.handle(ex);
    	}finally {
    		try {
    			DbUtils.close(stmt);
    		}catch (Exception ex){
    			ExceptionHandlerServer.handle(ex);
    		}
    	}
    }

    	/**
    	 * Koppelt de nog niet aan een stop gekoppelde cdn's van de klant op de opgegeven rit en leveringsdatum
    	 * aan de opgegeven stop; bij een deliveryPointID verschillend van -1 alleen die van dat leveringspunt.
    	 * Geeft het aantal aangepaste cdn's terug.
    	 */
    	@Override
		public int updateClientDeliveryNotesForCustomerRouteDate(Transaction trans,
				long customerID,
				long routeID,
				java.sql.Date deliveryDate,
				long stopID,
				long routeControlID,
				int stopnr,
				long deliveryPointID) throws ServerArchipelException{
			// Assigns the stop to the customer's notes on the route and delivery date that have no
			// stop yet, optionally only those whose client's delivery point is deliveryPointID (-1
			// means any). The client's delivery point comes from the distribution point of a
			// resident's room or from the private-person record; the customer ID is bound once per
			// branch. Returns the number of notes changed, or 0 when the update fails and the
			// handler does not throw.
			Connection con=trans.getConnection();
			PreparedStatement stmt=null;
			String sqlStatement = null;
			int result = 0;
			try{
				sqlStatement =""+
					"update clientdeliverynote"+
					"   set stop_id         = ?,"+
					"       routecontrol_id = ?,"+
					"       stopnumber      = ?,"+
					"       systemuser_id   = ?,"+
					"       timestamp       = ?"+
					" where clientdeliverynote_id in "+
					"       (select cdn.clientdeliverynote_id"+
					"          from clientdeliverynote cdn, deliverypoint delp"+
					"         where cdn.deliverydate = ?"+
					"           and cdn.route_id = ?"+
					"           and nvl(cdn.stop_id, 0) = 0"+
					"           and delp.deliverypoint_id ="+
					"               (select dp.deliverypoint_id"+
					"                  from clientresident    cr,"+
					"                       departmentroom    de,"+
					"                       department        d,"+
					"                       distributionpoint dp"+
					"                 where cdn.client_link_id = cr.client_id"+
					"                   and cr.departmentroom_id = de.departmentroom_id"+
					"                   and de.department_id = d.department_id"+
					"                   and de.distributionpoint_id = dp.distributionpoint_id"+
					"						and cdn.customer_link_id = ?"+
					"                union "+
					"                select cp.deliverypoint_id"+
					"                  from clientprivateperson cp"+
					"                 where cdn.client_link_id = cp.client_id"+
					"						and cdn.customer_link_id = ?)"+
					(deliveryPointID!=-1 ? "and delp.deliverypoint_id = ?)":")");
				stmt=con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++,stopID);
				stmt.setLong(idx++, routeControlID);
				stmt.setInt(idx++, stopnr);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setDate(idx++, deliveryDate);
				stmt.setLong(idx++, routeID);
				stmt.setLong(idx++,customerID);
				stmt.setLong(idx++,customerID);
				if (deliveryPointID!=-1)
					stmt.setLong(idx++,deliveryPointID);
				result = stmt.executeUpdate();
			}catch (SQLException ex){
				ExceptionHandlerServer.handle(ex);
			}finally {
				DbUtils.close(stmt);
			}
			return result;
		}

	@Override
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(Transaction trans, RouteControl rc)
			throws ServerArchipelException {
		// Returns notes that could be linked to the route control: no route control yet, nothing
		// invoiced on header or lines, processed in the session's plant, for a customer with a
		// stop of status 0 or 3 on that route control whose delivery point matches the client's or
		// is unset. With RESIDENTDELNOTE, notes whose packing note has status code 30 are excluded
		// and packing-note data is added.
		ArrayList<ClientDeliveryNote> allCDNs = new ArrayList<ClientDeliveryNote>();
		
		// Plant of the session's current business unit
		long currentBU = getSession().getCurrentBusinessUnit().getPlant().getID();
		long rcID = rc.getID(); 
		
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
		
		try {
			// Client Delivery Notes for residents
			sqlStatement = "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n" +
				"                CDN.CLIENTDELIVERYNOTENUMBER,\n" +
				"                CDN.DELIVERYDATE,\n" +
				"                c.CUSTOMER_ID,\n" +
				"                c.CUSTOMERNUMBER,\n" +
				"                cl.client_id,\n" +
				"                cl.clientnumber,\n" +
				"                dp.deliverypoint_id ";
			
			if (hasRESIDENTDELNOTE){
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";
			}
			sqlStatement +=
					"  from Clientdeliverynote CDN \n";
			if (hasRESIDENTDELNOTE){
				sqlStatement +=" left OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id " ;
			}
			sqlStatement +=
				"       ,STOP,\n" +
				"       Client             cl,\n" +
				"       clientresident     cr,\n" +
				"       departmentroom     de,\n" +
				"       department         d,\n" +
				"       distributionpoint  dp,\n" +
				"       CUSTOMER           c,\n" +
				"       BUSINESSUNIT       BU\n" +
				" where cdn.customer_link_id = c.customer_id\n" +
				"   and cdn.client_link_id = cl.client_id\n" +
				"   and cl.client_id = cr.client_id\n" +
				"   and cr.departmentroom_id = de.departmentroom_id\n" +
				"   and de.department_id = d.department_id\n" +
				"   and de.distributionpoint_id = dp.distributionpoint_id\n" +
				"   and d.customer_id = c.customer_id\n" +
				"   AND STOP.ROUTECONTROL_ID = ?\n" +
				"   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n" +
				"   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n" +
				"   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n" +
				"   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n" +
				"       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n" +
				"   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
				"   AND BU.PLANT_ID = ?\n" +
				"   AND cdn.invoiceline_id IS null" + 
				"    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
				
			if (hasRESIDENTDELNOTE){
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?)) ";
			}
				
			// Client Delivery Notes for private persons
			sqlStatement += "union all\n" +
				"select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n" +
				"                CDN.CLIENTDELIVERYNOTENUMBER,\n" +
				"                CDN.DELIVERYDATE,\n" +
				"                c.CUSTOMER_ID,\n" +
				"                c.CUSTOMERNUMBER,\n" +
				"                cl.client_id\n,"+
				"                cl.clientnumber,\n" +
				"                dp.deliverypoint_id ";
			
			if (hasRESIDENTDELNOTE){
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";
			}
			sqlStatement += "  from Clientdeliverynote  CDN \n";
			if (hasRESIDENTDELNOTE){
			sqlStatement += " LEFT OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id ";
			}
			sqlStatement += "       ,STOP,\n" +
				"       client              cl,\n" +
				"       clientprivateperson cp,\n" +
				"       CUSTOMER            c,\n" +
				"       deliverypoint       dp,\n" +
				"       BUSINESSUNIT        BU\n" +
				" where cdn.customer_link_id = c.customer_id\n" +
				"   and cdn.client_link_id = cl.client_id\n" +
				"   and cl.client_id = cp.client_id\n" +
				"   and cp.deliverypoint_id = dp.deliverypoint_id\n" +
				"   AND STOP.ROUTECONTROL_ID = ?\n" +
				"   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n" +
				"   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n" +
				"   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n" +
				"   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n" +
				"       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n" +
				"   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
				"   AND BU.PLANT_ID = ?" +
				"    AND cdn.invoiceline_id IS null" + 
				"    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
			if (hasRESIDENTDELNOTE){
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?))";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			//stop.routecontrol_id
			stmt.setLong(index++, rcID);
			//businessunit.plant_id		
			stmt.setLong(index++, currentBU);
			// gereserveerd voor pakbonnen
			if (hasRESIDENTDELNOTE){			
				stmt.setString(index++, "30");
			}

			//stop.routecontrol_id
			stmt.setLong(index++, rcID);
			//businessunit.plant_id
			stmt.setLong(index++, currentBU);
			// gereserveerd voor pakbonnen
			if (hasRESIDENTDELNOTE){			
				stmt.setString(index++, "30");
			}

			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;

			while (rs.next()) {
				int idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setDeliveryDate(rs.getDate(idx++));

				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cdn.setCustomer(cust);

				Client client = new Client(rs.getLong(idx++));
				client.setClientNumber(rs.getLong(idx++));
				cdn.setClient(client);

				DeliveryPoint dp = new DeliveryPoint(rs.getLong(idx++));
				cdn.setDeliveryPoint(dp);
				
				if (hasRESIDENTDELNOTE){
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					// A packing note with number 0, which includes the case of no packing note, is
					// not attached.
					if (pn.getNoteNumber() > 0){
						cdn.setPackingNote(pn);
					}
				}
		
				allCDNs.add(cdn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return allCDNs;
	}

	
	@Override
	public void linkCNDToRC(Transaction trans, RouteControl rc, ClientDeliveryNote cdn, Stop stop)
			throws ServerArchipelException {
		// Links one note to a route control and stop: stop number from the stop, route from the
		// route control, delivery date from the driving date. System user and timestamp are not
		// updated here.
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.clientdeliverynote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setDate(idx++, rc.getDrivingDate());
			stmt.setLong(idx++, cdn.getID());

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	
	@Override
	public void updateAllCDNsBelongingToPN(Transaction trans, Stop stop,  long pn_id)
			throws ServerArchipelException {
		// Links every note of the packing note to the stop's route control, stop, route and
		// driving date; the stop must carry a route control with a route.
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, stop.getRouteControl().getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
			stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
			stmt.setLong(idx++, pn_id);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public boolean existMultipleDeliveryDatesInBatch(Transaction trans,
			long batchID) throws ServerArchipelException {
		
		
		// True when the batch's notes have more than one distinct delivery date; NULL dates are
		// not counted by COUNT DISTINCT.
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select count(distinct DELIVERYDATE)  " +
					" from CLIENTDELIVERYNOTE " + 
					" where BATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) return false;
			
			return rs.getInt(1) > 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(
			Transaction trans, long batchID) throws ServerArchipelException {
		// Returns the status code of the packing note of each note in the batch that has one, one
		// entry per note, so duplicates are kept.
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		
		try{
			String sqlStatement = "select S.CODE  " +
					" from CLIENTDELIVERYNOTE CDN, PACKINGNOTE PN, STATUS S " + 
					" where CDN.BATCH_ID = ? " + 
					"   and CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
					"   and PN.STATUS_ID = S.STATUS_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				result.add(rs.getString(1));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
		
	}

	

	
	@Override
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(Transaction trans, ArrayList<Stop> stops) throws ServerArchipelException {
		
		// Same assignment as updateClientDeliveryNotesForCustomerRouteDate, done for many stops
		// with one statement sent in JDBC batches. The delivery date is the stop's driving date
		// and the customer comes from the stop. No update counts are returned.
		if(stops == null || stops.isEmpty()) return; 
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int count = 0;
		// The batch is sent every 100 stops and once more after the loop for the rest; with 250
		// stops that is two full batches and a final one of 50.
		int batchSize = 100;
			String sql = "update clientdeliverynote\r\n" + 
					"   set stop_id         = ?,\r\n" + 
					"       routecontrol_id = ?,\r\n" + 
					"       stopnumber      = ?,\r\n" + 
					"       systemuser_id   = ?,\r\n" + 
					"       timestamp       = ?\r\n" + 
					" where clientdeliverynote_id in      \r\n" +
					"       (select cdn.clientdeliverynote_id\r\n" + 
					"          from clientdeliverynote cdn, deliverypoint delp\r\n" + 
					"         where cdn.deliverydate = ?\r\n" + 
					"           and cdn.route_id = ?\r\n" + 
					"           and nvl(cdn.stop_id, 0) = 0\r\n" +
					"           and delp.deliverypoint_id =\r\n" + 
					"               (select dp.deliverypoint_id\r\n" + 
					"                  from clientresident    cr,\r\n" + 
					"                       departmentroom    de,\r\n" + 
					"                       department        d,\r\n" + 
					"                       distributionpoint dp\r\n" + 
					"                 where cdn.client_link_id = cr.client_id\r\n" + 
					"                   and cr.departmentroom_id = de.departmentroom_id\r\n" + 
					"                   and de.department_id = d.department_id\r\n" + 
					"                   and de.distributionpoint_id = dp.distributionpoint_id\r\n" + 
					"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n" +
					"                union \r\n" +
					"                select cp.deliverypoint_id\r\n" + 
					"                  from clientprivateperson cp\r\n" + 
					"                 where cdn.client_link_id = cp.client_id\r\n" +
					"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n" +
					" and (delp.deliverypoint_id = ? OR 1 = ?) )";
		
		try {
			stmt = con.prepareStatement(sql); 
			
			for (Stop stop : stops) {
				
				// A stop without a route stop or delivery point passes -1, and the flag below lets
				// any delivery point match.
				long deliveryPointID = (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null) ? stop.getRouteStop().getDeliveryPoint().getID() : -1L;
				
				int idx = 1;
				stmt.setLong(idx++, stop.getID());//--stop_id
				stmt.setLong(idx++, stop.getRouteControl().getID());//--routecontrol_id
				stmt.setInt(idx++, stop.getStopNumber());//--stopnumber
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());//--systemuser_id
				// Each stop gets its own timestamp, so stops handled in one call can carry
				// slightly different times.
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));//--timestamp
				
				stmt.setDate(idx++, stop.getRouteControl().getDrivingDate()); //---deliverydate
				// Without a route stop the route of the stop's route control is used.
				stmt.setLong(idx++, stop.getRouteStop() != null ? stop.getRouteStop().getRoute().getID()
						: stop.getRouteControl().getRoute().getID());//---route_id
				stmt.setLong(idx++, stop.getCustomer().getID()); 	 // --customer_link_id
				
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, deliveryPointID); //-- deliverypoint_id
				if(deliveryPointID > 0){
					stmt.setLong(idx++, 2); //-- 1 = 2 fails: only the stop's delivery point
				} else 	stmt.setLong(idx++, 1); //-- 1 = 1: any delivery point
				stmt.addBatch();								
				
				count++;
	
				if(count % batchSize == 0) {
					stmt.executeBatch();
				} 
				
				
			}
			stmt.executeBatch();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
