package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan
{

   private IPDSizeDefinition pdSizeDefinition;

   /**
    * With outScanNoDelivery 0, this deletes the newest scan of the item that is not yet on a
    * packing note. Otherwise it stamps that scan with the given code, the current time and the
    * transaction's user. Scans already on a packing note are never touched.
    */
   @Override
   public void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(Transaction trans, long uniqueitemID, int outScanNoDelivery,   long uniqueItemBUID)
         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      try
      {
         // -1 means no business unit is known, and the business unit filter is then left out of
         // both the outer query and the subquery.
         long buID = -1;
         String sqlStatement = null;

         if (getSession().getCurrentBusinessUnit() != null)
            buID = getSession().getCurrentBusinessUnit().getID();
         // A positive uniqueItemBUID overrides the session's current business unit.
         if (uniqueItemBUID > 0)
            buID = uniqueItemBUID;


         if (outScanNoDelivery == 0)
         {
            // only latest scan will be removed
            sqlStatement = "DELETE FROM DELIVERYSCAN DS ";
         }
         else{

            sqlStatement = "UPDATE DELIVERYSCAN DS SET DS.OUTSCANNODELIVERY = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? ";
         }

         // Where statement
         sqlStatement = sqlStatement + " where ds.uniqueitem_link_id = ? "
               + (buID < 0 ? "" : " and ds.businessunit_id = ? ")
               + "   and ds.scantimestamp = "
               + "       (select max(d2.scantimestamp)\n" + "          from deliveryscan d2\n" + "         where d2.uniqueitem_link_id = ? "
               + (buID < 0 ? "" : " and d2.businessunit_id = ? ") + "           and d2.packingnote_id is null)";

         stmt = con.prepareStatement(sqlStatement);

         // Bind order must follow the SQL text: the SET values come first (update only), then item
         // and unit for the outer WHERE, then item and unit again for the subquery.
         int idx = 1;

         if (outScanNoDelivery != 0)
         {
            stmt.setInt(idx++, outScanNoDelivery);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, trans.getSysUserID());
         }
         stmt.setLong(idx++, uniqueitemID);
         // Same test as the one that built the SQL, so the placeholder count stays in step with
         // the binds.
         if (buID >= 0)
            stmt.setLong(idx++, buID);

         stmt.setLong(idx++, uniqueitemID);
         if (buID >= 0)
            stmt.setLong(idx++, buID);

         stmt.executeUpdate();
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(stmt);
      }
   }

   /**
    * Groups billable wash scans (CHARGEWASHING = 'Y', with a wearer) of the given packing notes,
    * and counts the pieces per product, size, finishing, wearer, ownership and size code. Returns
    * null when deliveryNotes is null or empty, and an empty list when no rows match.
    */
   @Override
   public ArrayList getDeliveryScansPerWearerToInvoice(Transaction trans, ArrayList deliveryNotes, long plantLanguageID, Customer cust)
         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList delScans = new ArrayList();
      try
      {
         if ((deliveryNotes != null) && (deliveryNotes.size() > 0))
         {
            Iterator itdel = deliveryNotes.iterator();
            String inClause = "(";
            boolean first = true;
            PackingNote packNote = null;
            StringBuilder sb = new StringBuilder();
            while (itdel.hasNext())
            {
               packNote = (PackingNote) itdel.next();
               if (first)
               {
                  sb.append(packNote.getID());
                  first = false;
               }
               else
               {
                  sb.append("," + packNote.getID());
               }
            }
            // The IDs are longs concatenated into the text, so two notes 12 and 15 give "(12,15)".
            // One placeholder per ID is not needed.
            inClause = inClause + sb + ")";
            String sqlStatement = "select A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, " + "A.FINISHINGMETHOD_ID, A.WEAREREMPLOYMENT_LINK_ID, "
                  + "ui.customerowned, SD.CODE, " + getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ", "
                  + "count(*) " + "from DELIVERYSCAN A, uniqueitem ui, SIZEDEFINITION SD " + "WHERE A.CHARGEWASHING = 'Y' AND "
                  + "A.Weareremployment_Link_Id is not null AND " + "a.uniqueitem_link_id = ui.uniqueitem_id and "
                  + "A.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID and " + "A.PACKINGNOTE_ID in " + inClause
                  + "group by A.PRODUCT_LINK_ID, " + "A.SIZEDEFINITION_LINK_ID, " + "A.FINISHINGMETHOD_ID, " + "A.WEAREREMPLOYMENT_LINK_ID, "
                  + "ui.customerowned, SD.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            // The only placeholder is the language parameter inside the size description
            // subselect, filled with the customer's language.
            stmt.setLong(1, cust.getLanguage().getID());

            rs = stmt.executeQuery();

            DeliveryScan ds = null;
            while (rs.next())
            {
               ds = new DeliveryScan();
               ds.setProductLink(new ProductLink(rs.getLong(1)));
               ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(2)));
               ds.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
               ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(4)));
               // Column 5 is ui.customerowned, yet it is stored as chargeWashing. Every row
               // already has CHARGEWASHING = 'Y'.
               ds.setChargeWashing(rs.getString(5).equals("Y") ? true : false);
               ds.getSizeDefinitionLink().setSizeDefinition(new SizeDefinition(ds.getSizeDefinitionLink().getID()));
               ds.getSizeDefinitionLink().getSizeDefinition().setCode(rs.getString(6));
               String sizeDesc = rs.getString(7);
               // Falls back to the description in the plant language when none exists in the
               // customer's language.
               if (sizeDesc == null)
               {
                  sizeDesc = pdSizeDefinition.getDescription(trans, ds.getSizeDefinitionLink().getID(), plantLanguageID);
               }
               ds.getSizeDefinitionLink().getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDesc));

               ds.setTotalNumberOfPieces(rs.getInt(8));
               delScans.add(ds);
            }
         }
         else
         {
            return null;
         }

      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }

      finally
      {
         DbUtils.close(rs, stmt);
      }

      return delScans;
   }

   /**
    * Lists scans of one business unit that are not on a packing note, for items issued by the
    * given work order. With firstRecord set, the list holds at most one entry. Returns null only
    * after a handled exception.
    */
   @Override
   public ArrayList getDeliveryScansForWorkOrder(Transaction trans, long businessUnitID, long workOrderID, boolean firstRecord)
         throws ServerArchipelException
   {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         String sqlStatement = "SELECT DS.PRODUCT_LINK_ID, " + "DS.SIZEDEFINITION_LINK_ID, " + "DS.FINISHINGMETHOD_ID, "
               + "DS.UNIQUEITEM_LINK_ID, " + "UI.CUSTOMEROWNED, " + "DS.chargewashing, " + "DS.FROMSTOCK, " + "UI.STATUS_ID "
               + "FROM DELIVERYSCAN DS, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
               + "where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " + "AND nvl(DS.PACKINGNOTE_ID, 0) = 0 " + "AND DS.BUSINESSUNIT_ID = ? "
               + "AND UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " + "AND UIFI.ISSUEDBYWORKORDER_ID = ? ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, businessUnitID);
         stmt.setLong(2, workOrderID);

         ArrayList al = new ArrayList();

         rs = stmt.executeQuery();
         while (rs.next())
         {
            DeliveryScan deliveryScan = new DeliveryScan();
            deliveryScan.setProductLink(new ProductLink(rs.getLong(1)));
            deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(2)));
            deliveryScan.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
            deliveryScan.setUniqueItemLink(new UniqueItemLink(rs.getLong(4)));
            deliveryScan.getUniqueItemLink().setCustomerOwned(rs.getString(5).equals("Y") ? true : false);
            deliveryScan.setChargeWashing(rs.getString(6).equals("Y") ? true : false);
            deliveryScan.setFromStock(rs.getString(7).equals("Y") ? true : false);
            // Column 8 is UI.STATUS_ID, and it is wrapped as a Stay for the previous stay.
            deliveryScan.setPreviousStay(new Stay(rs.getLong(8)));
            al.add(deliveryScan);
            if (firstRecord)
               break;
         }

         return al;

      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }
      return null;
   }

   /**
    * Assigns every unpacked scan of the business unit to packingNoteID, for items issued by the
    * given work order. This means setDeliveryScansToProcess and getDeliveryScansForWorkOrder
    * select the same rows when given the same IDs. The last argument is matched against
    * ISSUEDBYWORKORDER_ID.
    */
   @Override
   public void setDeliveryScansToProcess(Transaction trans, long businessUnitID, long packingNoteID, long workOrderLineID)
         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      try
      {
         String sqlStatement1 = "UPDATE DELIVERYSCAN SET PACKINGNOTE_ID = ?, TIMESTAMP = ?, " + "SYSTEMUSER_ID = ? WHERE BUSINESSUNIT_ID = ? "
               + "AND nvl(PACKINGNOTE_ID, 0) = 0 "
               + "AND UNIQUEITEM_LINK_ID in (SELECT UIFI.UNIQUEITEM_ID FROM UNIQUEITEMFIXEDINFO UIFI "
               + "  WHERE UIFI.ISSUEDBYWORKORDER_ID = ? ) ";
         stmt = con.prepareStatement(sqlStatement1);
         stmt.setLong(1, packingNoteID);
         stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
         stmt.setLong(3, trans.getSysUserID());
         stmt.setLong(4, businessUnitID);
         stmt.setLong(5, workOrderLineID);

         stmt.executeUpdate();
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(stmt);
      }
   }

   /**
    * Finds the first entry in all that matches ds on customer, department, distribution point and
    * its delivery point. When perProduct is set the product must also match. Otherwise, with an
    * until date, the calculated planned delivery date must also be equal. Returns null when
    * nothing matches. A match found without an until date is changed in place.
    */
   private DeliveryScan getMatchDeliveryScan(ArrayList all, DeliveryScan ds, Date untilRouteDate, boolean perProduct)
   {
      Iterator it = all.iterator();
      while (it.hasNext())
      {
         DeliveryScan ds2 = (DeliveryScan) it.next();

         if (untilRouteDate != null)
         {
            if (ds2.getCustomerLink().getID() == ds.getCustomerLink().getID() && ds2.getDepartmentLink().getID() == ds.getDepartmentLink().getID()
                  && ds2.getDistributionPointLink().getID() == ds.getDistributionPointLink().getID()
                  && ds2.getDistributionPointLink().getDeliveryPoint().getID() == ds.getDistributionPointLink().getDeliveryPoint().getID()
                  && ((perProduct && ds2.getProductLink().getID() == ds.getProductLink().getID()) || (!perProduct && ABSUtil.compareSQLDates(
                  ds2.getCalculatedPlannedDeliveryDate(), ds.getCalculatedPlannedDeliveryDate()) == 0)))
               return ds2;
         }
         else
         {
            // without an until date the match keeps the latest planned delivery date
            if (ds2.getCustomerLink().getID() == ds.getCustomerLink().getID() && ds2.getDepartmentLink().getID() == ds.getDepartmentLink().getID()
                  && ds2.getDistributionPointLink().getDeliveryPoint().getID() == ds.getDistributionPointLink().getDeliveryPoint().getID()
                  && ds2.getDistributionPointLink().getID() == ds.getDistributionPointLink().getID()
                  && ((perProduct && ds2.getProductLink().getID() == ds.getProductLink().getID()) || (!perProduct)))
            {
               // Without an until date, entries with different planned dates merge into one. The
               // merged entry is flagged and keeps the later of the two dates. For example, 03-05
               // merged with 03-07 leaves 03-07.
               ds2.setMultipleCalculatedPlannedDeliveryDate(true);
               ds2.setCalculatedPlannedDeliveryDate(ABSUtil.compareSQLDates(ds2.getCalculatedPlannedDeliveryDate(), ds.getCalculatedPlannedDeliveryDate()) > 0 ? ds2
                     .getCalculatedPlannedDeliveryDate()
                     : ds.getCalculatedPlannedDeliveryDate());
               return ds2;
            }
         }
      }
      return null;
   }

   /**
    * Lists unpacked scans of a route control in three parts. The first part has no route stop: the
    * customer's stop belongs to the control but not the route, and no stop for that customer
    * covers the scan's delivery point. The second part has a stop tied to exactly the scan's
    * delivery point. The third part has a stop without a delivery point, used only when the
    * customer has no delivery point stops in the control and no stop outside the route.
    */
   @Override
   public ArrayList getOutstandingRecordsForRouteControl(Transaction trans, long rcID) throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList result = new ArrayList();
      try
      {
         String sqlStatement = "select null, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, "
               + "d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, "
               + "d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
               + "  from DELIVERYSCAN D, Stop s, product p, route r, routecontrol rc "
               + " WHERE D.ROUTECONTROL_ID = ? "
               + "   AND nvl(d.packingnote_id, 0) = 0 "
               + "   and d.product_link_id = p.product_id "
               + "   and d.routecontrol_id = rc.routecontrol_id "
               + "   and rc.route_id = r.route_id "
               + "   and d.routecontrol_id = s.routecontrol_id "
               + "   and d.customer_link_id = s.customer_link_id "
               + "   and nvl(s.routestop_id, 0) = 0 "
               + // stop part of control but not of route
               "   and not exists  (select 1 " + "          from Stop s1, routestop rs " + "         where s1.routecontrol_id = d.routecontrol_id "
               + "           and s1.customer_link_id = d.customer_link_id " + "           and s1.routestop_id = rs.routestop_id "
               + "           and rs.customer_id = d.customer_link_id " + "           and (nvl(s1.deliverypoint_id, 0) = 0 or "
               + "               s1.deliverypoint_id = d.deliverypoint_link_id)) " + "union all "
               + "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, "
               + "d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, "
               + "d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
               + "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r " + " WHERE D.ROUTECONTROL_ID = ? "
               + "   AND nvl(d.packingnote_id, 0) = 0 " + "   and d.product_link_id = p.product_id "
               + "   and d.routecontrol_id = s.routecontrol_id " + "   and d.customer_link_id = s.customer_link_id "
               + "   and s.routestop_id = rs.routestop_id " + "   and rs.customer_id = d.customer_link_id "
               + "   and s.deliverypoint_id = d.deliverypoint_link_id " + "   and rs.route_id = r.route_id " + "union all "
               + "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, "
               + "d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, "
               + "d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
               + "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r " + " WHERE D.ROUTECONTROL_ID = ? "
               + "   AND nvl(d.packingnote_id, 0) = 0 " + "   and d.product_link_id = p.product_id "
               + "   and d.routecontrol_id = s.routecontrol_id " + "   and d.customer_link_id = s.customer_link_id "
               + "   and s.routestop_id = rs.routestop_id " + "   and rs.customer_id = d.customer_link_id " + "   and rs.route_id = r.route_id "
               + "   and nvl(rs.deliverypoint_id, 0) = 0 "
               + "   and not exists (select 1 " + "           from stop s1, routestop rs1 " + "          where s1.routecontrol_id = d.routecontrol_id "
               + "            and s1.customer_link_id = d.customer_link_id " + "            and s1.routestop_id = rs1.routestop_id "
               + "            and rs1.customer_id = d.customer_link_id " + "            and rs1.deliverypoint_id is not null) "
               + "   and not exists (select 1 " + "           from stop s2 " + "          where s2.routecontrol_id = d.routecontrol_id "
               + "            and s2.customer_link_id = d.customer_link_id " + "            and nvl(s2.routestop_id, 0) = 0) "
               + "order by 1 desc, 2 ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         // Each of the three union parts has one placeholder, all bound to the same route control.
         stmt.setLong(index ++, rcID);
         stmt.setLong(index ++, rcID);
         stmt.setLong(index ++, rcID);

         rs = stmt.executeQuery();

         long id = -1;
         while (rs.next())
         {
            DeliveryScan ds = new DeliveryScan();
            id = rs.getLong(1);
            // The first part selects a null route stop. The null is checked with wasNull because
            // getLong returns 0 for null.
            if (rs.wasNull())
            {
               ds.setRouteStop(null);
            }
            else
            {
               ds.setRouteStop(new RouteStop(id));
            }
            ds.setCustomerLink(new CustomerLink(rs.getLong(2)));
            ds.setDeliveryPointLink(new DeliveryPointLink(rs.getLong(3)));
            ds.setProductLink(new ProductLink(rs.getLong(4)));
            ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(5)));
            ds.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
            ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(7)));
            ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(8)));
            ds.setDistributionPointLink(new DistributionPointLink(rs.getLong(9)));
            ds.getProductLink().setProduct(new Product(ds.getProductLink().getID()));
            ds.getProductLink().getProduct().setTypeOfMerchandise(rs.getInt(10));
            // Route control holds only its ID and the route taken from column 11. It is not loaded
            // further.
            ds.setRouteControl(new RouteControl(rcID));
            ds.getRouteControl().setRoute(new Route(rs.getLong(11)));
            ds.setBusinessUnit(new BusinessUnit(rs.getLong(12)));
            ds.setScanTimeStamp(rs.getTimestamp(13));
            result.add(ds);
         }

         return result;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }

      return result;
   }

}
