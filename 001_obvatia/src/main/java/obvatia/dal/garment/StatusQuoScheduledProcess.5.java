package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusQuoScheduledProcess extends MethodObject
{
   private Session session;
   private IPDSQSetInCirculation pdSQSetsInCirculation;
   private IPDCustomer pdCustomer;

   private String dbo = "";
   private long sizeStarID = -1;
   private String absBEGIN = "abs(";
   private String absEND = ")";
   private boolean checkInvoicedBU = true;

   /**
    * Recomputes changesperweek as maxinventory minus the number of customer-owned items in
    * circulation, for example 5 - 3 = 2. Only rows that have at least one such item and a
    * billing-method-1 product line with changesperweek 'Y' are changed.
    */
   private void updateWearerInventories(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException
   {
      Connection conn = trans.getConnection();
      PreparedStatement stmt = null;
      try
      {
         String sqlStatement = "update wearerinventory "+
            "set changesperweek = maxinventory - "+
            "(select count(*) "+
            "from uniqueitemnonpool uinp, uniqueitem ui "+
            "where uinp.wearerinventory_id = wearerinventory.wearerinventory_id and "+
            "uinp.uniqueitem_id = ui.uniqueitem_id and "+
            "ui.customerowned = 'Y' and "+
            "ui.status_id = ?) "+
            "where exists (select we.weareremployment_id "+
            "from weareremployment we, wearer w, productlistpercustomer plpc "+
            "where we.weareremployment_id = wearerinventory.weareremployment_id and "+
            "we.wearer_id = w.wearer_id and "+
            "plpc.productlistpercustomer_id = "+
            PDProductListPerCustomer.getSelectPLPCStatement("w.customer_id",
                                                            "wearerinventory.product_id",
                                                            "wearerinventory.sizedefinition_id",
                                                            "?", "wearerinventory.finishingmethod_id", "?")+" and "+
                                   "plpc.billingmethod = 1 and "+
                                   "plpc.changesperweek = 'Y' and "+
                                   "plpc.chargewashesonlyforcog = ? and "+
                                   getSQLExistsActivitiesProcessOrInvoiced("wearerinventory.product_id",
                                                                           "w.customer_id",
                                                                           "?","?")+" ) and "+
            "exists (select uinp.uniqueitem_id "+
            "from uniqueitemnonpool uinp, uniqueitem ui "+
            " where uinp.wearerinventory_id = wearerinventory.wearerinventory_id and "+
            "uinp.uniqueitem_id = ui.uniqueitem_id and "+
            "ui.customerowned = 'Y' and "+
            "ui.status_id = ?)";

         // Status "20" of the "UI" group is used both in the SET subquery and in the final EXISTS,
         // so the same ID is bound twice.
         long statusInCircID = AppServer.getInstance().getStatusID("UI","20", session.getLocale());
         stmt = conn.prepareStatement(sqlStatement);
         // Bind order must follow the placeholders in sqlStatement exactly, including the ones
         // emitted by getSelectPLPCStatement. A new "?" anywhere shifts every later index.
         int row = 1;
         stmt.setLong(row++, statusInCircID);
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setLong(row++, sizeStarID);
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setInt(row++, 3);
         stmt.setLong(row++, sqHeader.getProcessBusinessUnit().getID());

         // The invoiced business unit placeholder exists only when checkInvoicedBU is set, so it
         // is bound only then. Otherwise the last index would point to the wrong parameter.
         if(checkInvoicedBU)
            stmt.setLong(row++, sqHeader.getInvoiceBusinessUnit().getID());

         stmt.setLong(row++, statusInCircID);
         stmt.executeUpdate();
      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      finally
      {
         try { DbUtils.close(stmt); } catch(Exception ex){}
      }
   }

   /**
    * Writes one SQSetInCirculation row per result row, running the query once for each customer
    * the business units process and invoice. When updateWICW is set, wearer inventories are
    * recalculated first so the query sees the new changesperweek.
    */
   private void createSQSetsInCirculation(Transaction trans,
                                          StatusQuoHeader sqHeader,
                                          ScheduledProcessLogFile logOk,
                                          ScheduledProcessLogFile logFailed,
                                          boolean sqSetOnWearerLevel,
                                          boolean sqCompressedOnSize,
                                          boolean updateWICW,
                                          Plant plant) throws ServerArchipelException
   {
      if(updateWICW)
         updateWearerInventories(trans, sqHeader);


      SQSetInCirculation sq = new SQSetInCirculation();
      Connection conn = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int inactivePLPC = 0;
      ArrayList customers = null;
      Customer currentCustomer = null;


      try
      {
         // If the setting cannot be read, inactivePLPC stays 0, and the query then uses the
         // variant without the DATEINACTIVE check.
         inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }

      try
      {
         customers = pdCustomer.getAllCustomersProcessedAndInvoicedByBU(trans,
                                sqHeader.getProcessBusinessUnit().getID(),
                                checkInvoicedBU ? sqHeader.getInvoiceBusinessUnit().getID() : -1);
      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
      // A failed or empty customer lookup leaves nothing to iterate, so no rows are created.
      if(customers == null)
         customers = new ArrayList();

      Iterator it = customers.iterator();

      try
      {
         // The statement is prepared once and re-bound for each customer. Only the customer ID
         // changes between runs.
         stmt = prepareSQSetsInCirculation(conn, sqSetOnWearerLevel, sqCompressedOnSize, inactivePLPC);
         while(it.hasNext())
         {
            // The dialect-specific binds come first, because their placeholders sit in the select
            // list ahead of the temporary rent-stop subquery.
            int param = 1;

            if(ServerMgr.getInstance().getServerType() == 0)
                param = getBindSQSetsInCirculationOracle(stmt, param, sqHeader);
            else
                param = getBindSQSetsInCirculationMSSql(stmt, param, sqHeader);

            // Year and week feed f_isinyearweeklifespan in the rent-stop count subquery.
            stmt.setInt(param++, sqHeader.getYear());
            stmt.setInt(param++, sqHeader.getWeek());
            // This date is for "? between wi.dateactive and wi.dateinactive".
            stmt.setDate(param++, sqHeader.getStatusQuoDate());
            stmt.setLong(param++, sqHeader.getProcessBusinessUnit().getID());

            if(checkInvoicedBU)
               stmt.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());

            // In compressed mode, the first coalesce branch needs DATEACTIVE and DATEINACTIVE
            // dates before the size-star placeholder.
            if(sqCompressedOnSize)
            {
               stmt.setDate(param++, sqHeader.getStatusQuoDate());
               stmt.setDate(param++, sqHeader.getStatusQuoDate());
            }
            stmt.setLong(param++, sizeStarID);
            stmt.setDate(param++, sqHeader.getStatusQuoDate());

            // This is the same as sqCompressedOnSize || inactivePLPC == 2. Both SQL variants then
            // have a DATEINACTIVE placeholder right after DATEACTIVE.
            if((!sqCompressedOnSize && inactivePLPC == 2) || sqCompressedOnSize)
               stmt.setDate(param++, sqHeader.getStatusQuoDate());

            // Status of the unique-item branch of the union, followed by the startrentdate of the
            // non-unique branch.
            stmt.setLong(param++, AppServer.getInstance().getStatusID("UI","20", session.getLocale()));
            stmt.setDate(param++, sqHeader.getStatusQuoDate());
            currentCustomer = (Customer)it.next();
            // The customer is bound last to match "and d.customer_id = ?".
            stmt.setLong(param++, currentCustomer.getID());

            rs = stmt.executeQuery();

            try
            {
               // The same sq instance is reused for every row, so fillDefaultValues resets it
               // before each fill.
               while(rs.next())
               {
                  sq.fillDefaultValues();
                  sq.setStatusQuoHeader(sqHeader);
                  sq.setCustomer(new Customer(rs.getLong(1)));
                  sq.setDepartment(new Department(rs.getLong(2)));
                  sq.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                  sq.setProduct(new Product(rs.getLong(4)));
                  sq.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                  sq.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
                  sq.setChangesPerWeek(rs.getInt(7));
                  sq.setMaxInv(rs.getLong(8));
                  sq.setTotalCircInv(rs.getLong(9));
                  // A set with no circulating inventory is recorded with zero changes per week.
                  if(sq.getTotalCircInv() == 0)
                     sq.setChangesPerWeek(0);
                  sq.setFreeMaxInv(rs.getLong(10));
                  sq.setFreeCircInv(rs.getLong(11));
                  long countWearerInv = rs.getLong(12);
                  long countCharge = rs.getLong(13);
                  long countWearerInvRentStop = rs.getLong(14);
                  long countCustomerRentStop = rs.getLong(15);

                  sq.setNumberEmplCustRentStop(countCustomerRentStop);
                  sq.setNumberEmploymentsCharge(countCharge);
                  sq.setNumberEmploymentsRentStop(countWearerInvRentStop);
                  // Free employments are what remain after charged and both kinds of rent stop.
                  // For example, 10 - 4 - 1 - 2 = 3.
                  sq.setNumberEmploymentsFree(countWearerInv - countCharge - countCustomerRentStop - countWearerInvRentStop);
                  // Column 16 is selected only when grouping on wearer level, so it is read only
                  // then.
                  if(sqSetOnWearerLevel)
                  {
                     sq.setWearerEmployment(new WearerEmployment(rs.getLong(16)));
                  }
                  else
                     sq.setWearerEmployment(null);
                  pdSQSetsInCirculation.create(trans, sq);

               } // end WHILE next

            } // end TRY

            catch(ExhaustedResultSetException exc) { }
            catch(Exception ex) { ExceptionHandlerServer.handle(ex); }
         }// end while

      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      finally
      {
         try
         {
            if(rs != null)
               rs.close();
            if(stmt != null)
               stmt.close();
         }
         catch (Exception exc){}
      }
   }

   /**
    * Builds an EXISTS clause that requires a customer activity for the product's group in the
    * given processing business unit. When checkInvoicedBU is set, it also requires the given
    * invoicing business unit. The arguments are inserted as SQL text, so the callers pass column
    * names or "?".
    */
   private String getSQLExistsActivitiesProcessOrInvoiced(
                                String product,
                                String customer,
                                String processedBU,
                                String invoicedBU)
   {
      if(checkInvoicedBU)
         return "exists (\tselect g.customer_id \n"+
                "         from product e, productgroup f, customeractivities g \n"+
                "         where "+product+" = e.product_id and  \n"+
                "               e.productgroup_id = f.productgroup_id and  \n"+
                "               "+absBEGIN+"f.activity_id"+absEND+" = "+
                      absBEGIN+"g.activity_id"+absEND+" and   \n"+

                "               "+customer+" = g.customer_id and  \n"+
                "               g.processbusinessunit_id = "+processedBU+" and   \n"+

                "               g.invoicebusinessunit_id = "+invoicedBU+" ) ";
      else
         return "exists ("+
                "  select g.customer_id \n"+
                "         from product e, productgroup f, customeractivities g \n"+
                "         where "+product+" = e.product_id and  \n"+
                "               e.productgroup_id = f.productgroup_id and  \n"+
                "               "+absBEGIN+"f.activity_id"+absEND+" = "+
                      absBEGIN+"g.activity_id"+absEND+" and   \n"+

                "               "+customer+" = g.customer_id and  \n"+

                "               g.processbusinessunit_id = "+processedBU+" ) ";

   }

   /**
    * Builds the per-customer circulation query. Its placeholder order is what
    * createSQSetsInCirculation binds against, so any change here must be mirrored there.
    */
   private PreparedStatement prepareSQSetsInCirculation(Connection conn,
                                                        boolean sqSetOnWearerLevel,
                                                        boolean sqCompressedOnSize,
                                                        int inactivatePLPC)
      throws Exception
   {

      String sqlStatement = "";
      if(!sqCompressedOnSize)
      {
            // The select-list order is fixed: createSQSetsInCirculation reads columns 1 to 16 by
            // position. The dialect-specific fragment must supply columns 13 to 15 and end so that
            // the rent-stop count follows as column 15 or the last count.
            sqlStatement = "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, \n "+
                           "wi.changesperweek, sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n"+
                           "count(wi.wearerinventory_id), \n"+
                           (ServerMgr.getInstance().getServerType() == 0 ? getSQSetsInCirculationOracle() : getSQSetsInCirculationMSSql())+
                           "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n"+
                           "           where t.customer_id = d.customer_id and \n"+
                           "                 "+dbo+"f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n"+

                           (sqSetOnWearerLevel ? ", wi.weareremployment_id " : "")+"\n"+
                    "from wearerinventory wi, weareremployment we, distributionpoint dp, department d \n"+
                    "where ? between wi.dateactive and wi.dateinactive and  \n"+
                    "wi.weareremployment_id = we.weareremployment_id and \n"+
                    "we.distributionpoint_id = dp.distributionpoint_id and \n"+
                    "dp.department_id = d.department_id and  \n"+
                    getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?","?")+
                    " and "+
                    "wi.circinventory > 0 and  \n"+

                    (inactivatePLPC != 2 ?
                     " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n"+
                     "FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "billingmethod = 1 \n" :

                     " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n"+
                     "FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "(PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? )"+
                     "and billingmethod = 1 \n" )+
                     ") and "+
                     "exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n"+
                                "             where uinp.wearerinventory_id = wi.wearerinventory_id and \n"+
                                "                   uinp.uniqueitem_id = ui.uniqueitem_id and \n"+
                                "                   ui.status_id = ? \n"+
                                "        union all \n"+
                                "        select nui.nonuniqueitem_id from nonuniqueitem nui \n"+
                     "              where nui.wearerinventory_id = wi.wearerinventory_id and \n"+
                     "                    nui.startrentdate <= ? ) \n"+
                     "       and d.customer_id = ? \n"+
                     "group by d.customer_id, d.department_id, we.distributionpoint_id, \n"+
                     "      "+(sqSetOnWearerLevel ? "wi.weareremployment_id, " : "")+"\n"+
                     "      wi.product_id , "+
                              "wi.sizedefinition_id, "+
                              "wi.finishingmethod_id "+
                              ", wi.changesperweek";
      }

      else   // sq compressed
      {
            // Compressed mode groups by the matched product line's size rather than the
            // inventory's size. Inventories covered by a size-star line therefore collapse into
            // one set, and changesperweek is summed.
            sqlStatement = "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, plpc.sizedefinition_id, wi.finishingmethod_id, \n"+
                           "sum(wi.changesperweek), sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n"+
                           "count(wi.wearerinventory_id), \n"+
                           (ServerMgr.getInstance().getServerType() == 0 ? getSQSetsInCirculationOracle() : getSQSetsInCirculationMSSql())+
                           "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n"+
                           "  \t\t\t\t\twhere t.customer_id = d.customer_id and \n"+
                           "\t\t\t\t\t\t\t\t\t"+dbo+"f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n"+
                           (sqSetOnWearerLevel ? ", wi.weareremployment_id " : "")+"\n"+
                    "from wearerinventory wi, weareremployment we, distributionpoint dp, department d, productlistpercustomer plpc \n"+
                    "where ? between wi.dateactive and wi.dateinactive and  \n"+
                    "wi.weareremployment_id = we.weareremployment_id and \n"+
                    "we.distributionpoint_id = dp.distributionpoint_id and \n"+
                    "dp.department_id = d.department_id and  \n"+
                    getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?","?")+
                    " and "+
                    "wi.circinventory > 0 and  \n"+
                    "plpc.productlistpercustomer_id = coalesce(\n"+
                     "(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "SIZEDEFINITION_ID = wi.sizedefinition_id and \n"+
                     "FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), \n"+
                     "(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?)) and \n"+
                      "plpc.billingmethod = 1 and "+
                     "exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n"+
                                "             where uinp.wearerinventory_id = wi.wearerinventory_id and \n"+
                                "                   uinp.uniqueitem_id = ui.uniqueitem_id and \n"+
                                "                   ui.status_id = ? \n"+
                                "        union all \n"+
                                "        select nui.nonuniqueitem_id from nonuniqueitem nui \n"+
                     "              where nui.wearerinventory_id = wi.wearerinventory_id and \n"+
                     "                    nui.startrentdate <= ? ) \n"+
                     "\t\t\t\tand d.customer_id = ? \n"+
                     "group by d.customer_id, d.department_id, we.distributionpoint_id, \n"+
                     "      "+(sqSetOnWearerLevel ? "wi.weareremployment_id, " : "")+"\n"+
                     "      wi.product_id , "+
                              "plpc.sizedefinition_id, "+
                              "wi.finishingmethod_id"+
                              ", wi.changesperweek";
      }

      return conn.prepareStatement(sqlStatement);
   }

}
