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

/**
 * Persistence delegate for client delivery notes.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
   implements IPDClientDeliveryNote
{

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
         // Clients without a department room still match: the outer join leaves departmentnumber
         // null, and nvl(...,0) = 0 lets those rows through whatever the department range is. Note
         // that "?" and "and" for the customer id are joined without a space.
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
            sqlStatement += "and cdn.deliverydate between ? and ? ";
         }

         stmt = con.prepareStatement(sqlStatement);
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

         // The fetch size is only a capacity hint and can be 0. The list still grows as rows are
         // added.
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

      // Reached only when the exception handler returns without throwing. Callers then get null
      // instead of a list.
      return null;
   }

   @Override
   public Batch getBatchForPresort(final Transaction trans, final long clientID, final Date date) throws ServerArchipelException
   {
      final Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         // Statuses 3 and 4 are excluded. The earliest delivery date on or after the given date
         // wins, and only the first row is used.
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

         long filterForProcessingOrInternalBusinessUnitId = -1;
         ArrayList<Long> residentialDeliveryNoteIds = null;
         boolean checkPresortBatchNotClosed = false;

         // Custom conditions are read and then removed from sc before getSQLWhere(sc) runs. A
         // condition left in sc would also be rendered as a plain column test on a field the
         // generic builder does not know.
         if (sc != null)
         {
            co = sc.getConditionForField("processBuorInternalBu");
            if (co != null)
            {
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
               checkPresortBatchNotClosed = true;
               sc.removeCondition(co);
            }

            co = sc.getConditionForField("route_id");
            if (co != null)
            {
               route_id = (Long) co.value;
               sc.removeCondition(co);
            }

            // The delivery date is only taken out of sc when a positive route id was given.
            // Without a route it stays in sc and is filtered by getSQLWhere as an ordinary
            // condition.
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

         String sqlStatement = "" + " select " + getSQLSelectAllColumns() + " from " + getSQLSelectAllTables() + " where " + getSQLSelectAllWhere();

         // The business-unit filter has four placeholders: process BU, internal processing BU,
         // invoice BU, and invoice BU on any line of the note. All four receive the same id, so a
         // note matches if any of them equals it.
         if (filterForProcessingOrInternalBusinessUnitId > 0)
         {
            sqlStatement += ("" + " AND (cdn.PROCESSBUSINESSUNIT_ID = ? or cdn.INTERNALPROCESSINGBU_ID = ?  "
               + "or cdn.invoicebusinessunit_id = ?\n"
               + " or exists ( select 1 from clientdeliverynoteline cdl where cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n"
               + "    and cdl.invoicebusinessunit_id = ?)) ");
         }
         if ((residentialDeliveryNoteIds != null) && (residentialDeliveryNoteIds.size() > 0))
         {
            sqlStatement += " AND " + ABSUtil.prepareConditionsForSqlInSplitted("cdn.packingnote_id",
               residentialDeliveryNoteIds.size());
         }
         if (checkPresortBatchNotClosed)
         {
            // A note passes when its presort batch row has closed = 'N', or when no presortbatch
            // row exists for the batch and presort number (nvl makes the missing row count as
            // 'N').
            sqlStatement += "" + " AND nvl((select pb.closed "
               + "        from presortbatch pb " + "       where pb.batch_id = cdn.batch_id "
               + "         and pb.presortnumber = cdn.presortnumber), 'N') = 'N' ";
         }
         // The route check here is > -1 while the deliveryDate extraction above needs > 0. In
         // practice deliveryDate is only non-null when route_id > 0. The subquery must return at
         // most one routecontrol row for the route and driving date.
         if ((deliveryDate != null) && (route_id > -1))
         {
            sqlStatement += ("" + " AND cdn.routecontrol_id =\n"
               + "    (SELECT rc.routecontrol_id\n"
               + "       FROM routecontrol rc\n"
               + "      WHERE rc.route_id = ?\n" + "        AND rc.drivingdate = ?\n)"
               + " AND cdn.routecontrol_id IS NOT null ");
         }

         final String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null)
         {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;

         // Bind order must follow the order in which the optional fragments were appended:
         // business unit, packing-note ids, route/date, then the generic SelectionCriteria
         // conditions. Reordering either the appends or these binds shifts every later index.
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
            // doBindVariables continues numbering from idx, so the generic conditions sit after
            // all the placeholders added here.
            doBindVariables(idx, stmt, sc);
         }
         rs = stmt.executeQuery();

         al = new ArrayList<ClientDeliveryNote>(rs.getFetchSize());

         while (rs.next())
         {
            final ClientDeliveryNote clientdeliverynote = new ClientDeliveryNote();
            // The returned index is not used again. idx is reused only because it is no longer
            // needed for binding.
            idx = setFieldsFromRS(1, clientdeliverynote, rs, false);

            // Assumes every loaded note has a batch with a batch color. A null batch would throw
            // here.
            pdBatchColor.loadInfo(trans, clientdeliverynote.getBatch().getBatchColor());
            if (clientdeliverynote.getRoute() != null)
            {
               pdRoute.loadInfo(trans, clientdeliverynote.getRoute());
            }

            if (clientdeliverynote.getCustomer() != null)
            {
               // Replaces any residential settings on the customer with a fresh object carrying
               // only the print-sticker flag.
               clientdeliverynote.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings());
               final boolean printSticker = pdCustomerResidentialSettings.getCustomerPrintStickerAtPackingStation(trans, clientdeliverynote.getCustomer()
                  .getID());
               clientdeliverynote.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation(printSticker);
            }

            // Batch info is passed as false here, so the batch itself is not loaded beyond its
            // color.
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
      // If an SQLException is handled without rethrowing, this returns the partially filled list,
      // or null if the failure happened before the query ran.
      return al;
   }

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
      // Runs one extra query per note, so large collections cost one round trip each.
      clientdeliverynote.setTaxAmount(getTaxAmount(trans, clientdeliverynote.getID()));
   }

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
         // SUM over no rows yields a single NULL row. wasNull keeps ret null in that case rather
         // than 0.0.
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

}
