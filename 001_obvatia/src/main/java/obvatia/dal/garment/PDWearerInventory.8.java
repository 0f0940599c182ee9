package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory>
implements IPDWearerInventory {
  // fields ....................................................................................................................................
  private IPDProductListPerCustomer pdProductListPerCustomer;

  // public methods .............................................................................................................................
  @Override
  public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean alsoTemporaryRentStop,
      ArrayList customerActivities, boolean countItemsInCirculation) throws ServerArchipelException {
    // Null and an empty list both mean the inventory is not invoiced per activity, so PRODUCT and
    // PRODUCTGROUP are neither joined nor filtered.
    boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = 
        "select --+index(WEMP  XIF683WEAREREMPLOYMENT) \n " +
        "WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, " +
        (countItemsInCirculation ? 
         "( select count(u1.uniqueitem_id)     from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" +
         "   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
         "     and u2.status_id = ?\n" +
         "     and u2.customerowned = 'N'\n" +
         "     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
         "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
         "     and u1.chargedforloss = 'N'\n" +
         "     and u2.stay_id = s.stay_id\n" +
         "     and s.staytype = 1\n" +
         "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" +
         "     and u1.freeextragarment = 'N' \n" + 
         "and u1.wearerinventory_id = winv.wearerinventory_id ) + " +
         "( SELECT COUNT(A.NONUNIQUEITEM_ID)    FROM NONUNIQUEITEM A\n"+
         "   WHERE A.chargedforloss = 'N'\n"+
         "   AND A.freeitem = 'N' AND A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) cirInv,"
      : "WINV.CIRCINVENTORY, ") +
        "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, " +
        "WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, " +
        "WEARER.DATEACTIVE, WEARER.DATEINACTIVE, " +
        "WEMP.SEQUENCENUMBER, WINV.SWINGSUITSTATUS, WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.RETURNEDQTY, WINV.MAXINVENTORY, " +
        "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR " +
        (drivingDate != null ?
         ", (select --+index(DQI XIF1DELIVEREDQTYPERINVENTORY) \n sum(DQI.QUANTITY) from DELIVEREDQTYPERINVENTORY DQI" +
         "\t\t\t\t\t\t\t \twhere WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID and " +
         "\t\t\t\t\t\t\t\t\t\t\tnvl(DQI.INVOICEHEADER_ID, 0) = 0 and DQI.DELIVERYDATE <= ?) delivQtyPerInv "
        : ", null") +
        " , (select count(u1.uniqueitem_id) from uniqueitemnonpool u1, uniqueitem u2 " +
        "                where u1.wearerinventory_id = winv.wearerinventory_id " +
        "                and u1.uniqueitem_id = u2.uniqueitem_id " +
        "                and u2.status_id =  " + getStatusInCircID() +
        "                and u2.customerowned = 'Y'), " +
        "WINV.TEMPORARYRENTSTOPSTARTDATE, WINV.TEMPORARYRENTSTOPENDDATE, WINV.CONTRACTPURCHASEORDER_ID, WINV.CONTRACTPURCHASEORDERLINE_ID,  " +
        "WINV.OLD_MAXINVENTORY, WINV.OLD_CHANGESPERWEEK, WINV.REPL_STILLTOBECHARGED " +
        "from WEARERINVENTORY WINV " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") + ", WEARER " +
        ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID, " +
        "DISTRIBUTIONPOINT DIP, COSTCENTER CC, FINISHINGMETHOD FM ";
      // These tables are only needed for the activity filter added further down.
      sqlStatement += isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ";
      sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
        "WEMP.WEARER_ID = WEARER.WEARER_ID and " +
        "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
        "DIP.COSTCENTER_ID = CC.COSTCENTER_ID and " +
        "FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and " +
        "WEARER.CUSTOMER_ID = ? and ";
      // Without an invoice date no date or rent stop filter is applied, and none of those dates
      // are bound.
      if ( invoiceDate != null ) {
        if ( onlyForInactvePLPC ) {
          // Selects inventory with no product list line active on the invoice date for the same
          // product and finishing method, where the line's size is either the inventory's size or
          // the special size bound first below.
          sqlStatement += " not exists (select plpc.productlistpercustomer_id " +
            "from productlistpercustomer plpc " +
            "where plpc.customer_id = wearer.customer_id and " +
            "plpc.product_id = winv.product_id and " +
            "plpc.finishingmethod_id = winv.finishingmethod_id and " +
            "(plpc.sizedefinition_id = winv.sizedefinition_id or " +
            "plpc.sizedefinition_id = ?) and " +
            "plpc.dateactive <= ? and " +
            "plpc.dateinactive >= ?) and ";
        } else {
          sqlStatement += "WEARER.DATEACTIVE <= ? and " +
            "WEARER.DATEINACTIVE >= ? and " +
            "WINV.DATEACTIVE <= ? and " +
            "WINV.DATEINACTIVE >= ? and ";
          // Unless temporary rent stops are wanted too, an inventory is excluded when the invoice
          // date falls inside its stop period; a missing start date, or the 01/01/0001 start date,
          // counts as no stop.
          if ( !alsoTemporaryRentStop ) {
            sqlStatement += "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or " +
              "WINV.TEMPORARYRENTSTOPENDDATE < ? or " +
              "nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) and ";
          }
        }
      }
      // Emits one placeholder per customer activity; the loop below binds them in iterator order,
      // so the list must not change between building the SQL and binding.
      sqlStatement += isInvoicedPerActivity ? " WINV.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) + " and " : " "; 

      // In AUS, wearer inventory without circulating items is also invoiced when its max inventory
      // is not 0 and an open work order triggers an inventory change for it
      if (!CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
        // Outside AUS only inventory with circulating items is invoiced.
        sqlStatement += " WINV.CIRCINVENTORY != 0 ";
      }
      else {
        sqlStatement += " (WINV.CIRCINVENTORY != 0 OR "
          + " (WINV.CIRCINVENTORY = 0 AND WINV.MAXINVENTORY != 0 AND "
          + "EXISTS (SELECT WOL.WORKORDERLINE_ID FROM WORKORDERLINE WOL, WORKORDER WO, REASONCODE RC "
          + "WHERE WOL.PRODUCT_LINK_ID=WINV.PRODUCT_ID AND WOL.SIZEDEFINITION_LINK_ID=WINV.SIZEDEFINITION_ID AND WOL.FINISHINGMETHOD_ID=WINV.FINISHINGMETHOD_ID AND "
          + "WOL.WORKORDER_ID=WO.WORKORDER_ID AND WO.CUSTOMER_LINK_ID=WEARER.CUSTOMER_ID AND WO.STATUS_ID IN (?,?,?) AND "
          + "WO.WEAREREMPLOYMENT_LINK_ID=WEMP.WEAREREMPLOYMENT_ID AND WO.REASONCODE_ID=RC.REASONCODE_ID AND RC.INVENTORYTRIGGER = ?))) ";
      }
      
      
      // Rows are ordered by wearer employment so callers see all inventory of one employment
      // together. On Oracle the rows are locked with for update; on other servers the
      // holdlock,rowlock hint on WEARERINVENTORY keeps the lock instead.
      sqlStatement += "order by WINV.WEAREREMPLOYMENT_ID " +
        (isOracleServer() ? "for update of WINV.WEARERINVENTORY_ID " : "");
      // Placeholders are bound in the order they appear in the SQL text: circulation status in the
      // select list, driving date, customer, date filters, activity IDs, then the AUS work order
      // values. Adding or moving any optional fragment means moving its binding to the matching
      // position here, or every later parameter shifts.
      stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      if ( countItemsInCirculation )
        stmt.setLong(i++, getStatusInCircID());
      if ( drivingDate != null )
        stmt.setDate(i++, drivingDate);
      stmt.setLong(i++, customerID);
      if ( invoiceDate != null ) {
        if ( onlyForInactvePLPC ) {
          // Binding order matches the not exists subquery: special size, then invoice date for
          // dateactive and dateinactive.
          stmt.setLong(i++, pdProductListPerCustomer.getSpecialSizeID());
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
        } else {
          // Four dates for the wearer and inventory active periods, then two more for the rent
          // stop window when it is part of the query.
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
          if ( !alsoTemporaryRentStop ) {
            stmt.setDate(i++, invoiceDate);
            stmt.setDate(i++, invoiceDate);
          }
        }
      }

      if ( isInvoicedPerActivity ) {
        for ( Iterator cua = customerActivities.iterator(); cua.hasNext(); ) {
          stmt.setLong(i++,((CustomerActivities)cua.next()).getActivity().getID());
        }
      }

      // work order statuses and reason code inventory trigger for the AUS condition above
      if (CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())){
        stmt.setLong(i++, getStatusWONew());
        stmt.setLong(i++, getStatusWOWaitingForApproval());
        stmt.setLong(i++, getStatusWOPicked());
        stmt.setInt(i++, 6);
      }
      
      rs = stmt.executeQuery();
      // Returns null when an SQLException is passed to the handler instead of being thrown on.
      return getWInvFromRS(trans, rs, invoiceDate, false, true, true, true, true, false);
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      // Closes the result set and statement on every path; the connection belongs to the
      // transaction and stays open.
      DbUtils.close(rs, stmt);
    }
  }

  
  /**
   * Both flags take their defaults: no extra circulation condition and no activity filter.
   */
  @Override
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long customerID, Date invoiceDate, int weeksNoWarnLoss) throws ServerArchipelException {
    return getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID, invoiceDate, weeksNoWarnLoss, false, null);
  }

  @Override
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long customerID, Date invoiceDate,
      int weeksNoWarnLoss, boolean extraConditionCircInv) throws ServerArchipelException {
    return getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID, invoiceDate, weeksNoWarnLoss, extraConditionCircInv, null);
  }

  @Override
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long customerID, Date invoiceDate,
      int weeksNoWarnLoss, ArrayList customerActivities) throws ServerArchipelException {
    // Filters by customer activities, without the extra circulation condition.
    return getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID, invoiceDate, weeksNoWarnLoss, false, customerActivities);
  }

}
