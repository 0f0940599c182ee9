package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder> implements IPDInternetOrder 
{
  private IPDUniqueItem pdUniqueItem;
  
  public void updateInternetOrdersForWeb(Transaction trans, InternetOrder inetOrder) throws ServerArchipelException
  {
    try
    {
      // An open order becomes closed as soon as one line has a status other than -1
      if (inetOrder.getStatus() == 1)
      {
        // Lines with status -1 keep the order open; the first line with any other status closes it
        // and the rest are not examined.
        InternetOrderLine line = null;
        for (int i = 0; i < inetOrder.getInternetOrderLines().size(); i++)
        {
          line = (InternetOrderLine) inetOrder.getInternetOrderLines().get(i);
          if (line.getStatus() != -1)
          {
            inetOrder.setStatus(2);
            break;
          }
        }
      }
      // Stored whether or not the status changed, so line changes are saved for every order
      // status.
      store(trans, inetOrder);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
  }
  
  private int getMinMaxQtyToDeliver()
  {
    // Integer.MIN_VALUE is returned when the setting cannot be read, so callers can tell a missing
    // setting from any real value.
    int hasMinMaxQtyToDeliver = Integer.MIN_VALUE;
    try
    {
      hasMinMaxQtyToDeliver = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    return hasMinMaxQtyToDeliver;
  }
  
  @Override
  public int returnStdAmount(Transaction trans, long sdlID, java.sql.Date delDate, long custID, long depID,
      int amount) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    // The three checks run in order and the first that fails returns 0; only when all pass is the
    // given amount returned unchanged.
    CallableStatement stmt = null;
    final int dummy = 0;
    
    try
    {
      stmt = conn.prepareCall("{? = call istemporarydeliverystop3(?, ?, ?)}");
      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      // The stop function takes year and week numbers of the delivery date, so any date in the
      // same week gives the same answer.
      stmt.setInt(2, ABSUtil.getYearNumber(delDate));
      stmt.setInt(3, ABSUtil.getWeekNumber(delDate));
      stmt.setLong(4, sdlID);
      stmt.execute();
      // Temporary delivery stop in that week: nothing to deliver
      if (dummy != stmt.getInt(1))
        return dummy;
      
      // Each statement is closed before the variable is reused; the early returns leave the last
      // one to the finally block.
      stmt.close();
      
      stmt = conn.prepareCall("{? = call pack_sort.iscustomervisitdateint(?, ?)}");
      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      stmt.setLong(2, custID);
      stmt.setDate(3, delDate);
      stmt.execute();
      // Not a visit date of the customer: nothing to deliver
      if (dummy == stmt.getInt(1))
        return dummy;
       
      stmt.close();
      
      stmt = conn.prepareCall("{? = call pack_sort.isdepartmentdeliverydayint(?, ?)}");
      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      stmt.setLong(2, depID);
      stmt.setInt(3, ABSUtil.getABSDayOfWeek(delDate));
      stmt.execute();
      // Not a delivery day of the department: nothing to deliver
      if (dummy == stmt.getInt(1))
        return dummy;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e1)
      {
        ExceptionHandlerServer.handle(e1);
      }
    }
    // Also reached when a call throws and the handler does not rethrow, so a database error can
    // yield the full amount instead of 0.
    return amount;
  }
  
  @Override
  public void processImportStockCountTransaction(Transaction trans, UniqueItem uniqueItem, DistributionPoint dp,
      Date countDate, String productCode, String sizeCode) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      con = trans.getConnection();
      
      // Only closed orders (status 2) of the distribution point on the count date are reused; an
      // open order on that date is ignored and a new one is created.
      String sql =  // Is there a closed InternetOrder this day?
      "select io.internetorder_id\n" + "  from internetorder io\n" +
          " where io.distributionpoint_link_id = ?\n" + "   and io.orderdate = ?\n" +
          "   and io.status = ?\n";
      
      stmt = con.prepareStatement(sql);
      
      int index = 1;
      stmt.setLong(index++, dp.getID());
      stmt.setDate(index++, countDate);
      stmt.setInt(index++, 2);
      rs = stmt.executeQuery();
      
      InternetOrder internetOrder = null;
      long ioID = -1;
      
      // Only the first matching row is used if several closed orders exist on the same date.
      if (rs.next())
      {
        ioID = rs.getLong(1);
        internetOrder = new InternetOrder(ioID);
        load(trans, internetOrder);
      }
      else
      {
        // A new order is created directly in closed state with the count date as order date.
        internetOrder = new InternetOrder();
        internetOrder.setDistributionPoint(dp);
        internetOrder.setStatus(2);
        internetOrder.setDate(countDate);
      }
      
      rs.close();
      stmt.close();
      
      // The unique item must be loaded before its product, size and finishing method IDs are read
      // below.
      pdUniqueItem.load(uniqueItem);
      
      long iolID = -1;
      int qty = 0;
      // A new order has no ID yet, so it can have no existing line and the lookup is skipped.
      if (ioID > 0)
      { // Is there already an IOLine for the UniqueItem?
        sql = "select iol.internetorderline_id, iol.quantity\n" + "  from internetorderline iol\n" +
            " where iol.internetorder_id = ?\n" + "   and iol.product_link_id = ?\n" +
            "   and iol.sizedefinition_link_id = ?\n" + "   and iol.finishingmethod_id = ?\n";
        
        stmt = con.prepareStatement(sql);
        
        int idx = 1;
        stmt.setLong(idx++, ioID);
        stmt.setLong(idx++, uniqueItem.getProduct().getID());
        stmt.setLong(idx++, uniqueItem.getSizeDefinition().getID());
        stmt.setLong(idx++, uniqueItem.getFinishingMethod().getID());
        
        rs = stmt.executeQuery();
        if (rs.next())
        {
          iolID = rs.getLong(1);
          qty = rs.getInt(2);
        }
        rs.close();
        stmt.close();
      }
      
      // Each scanned item adds one to the quantity of the matching line; the first scan of a
      // combination creates a line with quantity 1.
      if (iolID > 0)
      {
        String sqlUpdate = "update internetorderline iol\n" + "   set iol.quantity = ?\n" +
            " where iol.internetorderline_id = ?\n";
        stmt = con.prepareStatement(sqlUpdate);
        // Read and write are separate statements, so two concurrent counts of the same line can
        // read the same quantity and both store qty + 1.
        stmt.setInt(1, qty + 1);
        stmt.setLong(2, iolID);
        stmt.executeUpdate();
        stmt.close();
      }
      else
      {
        InternetOrderLine iol = new InternetOrderLine();
        iol.setProduct(uniqueItem.getProduct());
        iol.setFixedAmount(false);
        iol.setType(1);
        iol.setQuantity(1);
        java.util.Date date = new java.util.Date(countDate.getTime());
        int dayID = ABSUtil.getABSDayOfWeek(date);
        int normStockAmount =
            getNormStockAmount(trans, uniqueItem.getProduct().getID(),
                uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
                dp.getID(), dayID);
        // A zero amount, meaning no row or a stored 0, is saved as null rather than 0.
        iol.setNormStockAmount(normStockAmount > 0 ? normStockAmount : null);

        int stdDeliveryAmount = getStandardDeliveryAmount(trans, uniqueItem.getProduct().getID(),
                uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), dp.getID());
        iol.setStandardDeliveryAmount(stdDeliveryAmount > 0 ? stdDeliveryAmount : null);        
        iol.setSizeDefinition(uniqueItem.getSizeDefinition());
        iol.setFinishingMethod(uniqueItem.getFinishingMethod());
        iol.setProduct(uniqueItem.getProduct());
        ArrayList lines = new ArrayList<InternetOrderLine>();
        lines.add(iol);
        // The order's line list is replaced by this single line before create, so only this line
        // is written with it.
        internetOrder.setInternetOrderLines(lines);
        // create is called even when an existing order was loaded, in which case it carries that
        // order's ID.
        create(trans, internetOrder);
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
  }
  
  public int getNormStockAmount(Transaction trans, long productID, long sizeDefID, long finMethID,
      long distribPointID, int dayID) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int normStockAmount = 0;
        
    try
    {
      // The subquery must return at most one row per product, size, finishing method and
      // distribution point, otherwise the query fails.
      String sql = "select nsa.amount\n" +
                    "  from normstockamount nsa\n" +
                    " where nsa.productlistperdistribpoint_id =\n" + 
                    "       (select plpdp.productlistperdistribpoint_id\n" + 
                    "          from productlistperdistribpoint plpdp\n" +
                    "         where plpdp.product_id = ?\n" + 
                    "           and plpdp.sizedefinition_id = ?\n" + 
                    "           and plpdp.finishingmethod_id = ?\n" + 
                    "           and plpdp.distributionpoint_id = ?)\n" + 
                    "   and nsa.day_id = ?";

      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethID);
      stmt.setLong(index++, distribPointID);
      stmt.setInt(index++, dayID);
      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        normStockAmount = rs.getInt(1);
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
    
    // Returns 0 when no amount exists for that day or when the query fails and the handler does
    // not rethrow.
    return normStockAmount;
  }

  public int getStandardDeliveryAmount(Transaction trans, long productID, long sizeDefID, long finMethID,
      long distribPointID) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int standardDeliveryAmount = 0;
        
    try
    {
      // The standard delivery amount is not filtered by day; with several matching rows the first
      // returned row is taken, in no defined order.
      String sql = "select sda.amount\n" +
                   "  from standarddeliveryamount sda, standarddeliveryline sdl\n" +
                   " where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
                   "   and sdl.productlistperdistribpoint_id =\n" + 
                   "       (select plpdp.productlistperdistribpoint_id\n" + 
                   "          from productlistperdistribpoint plpdp\n" +
                   "         where plpdp.product_id = ?\n" + 
                   "           and plpdp.sizedefinition_id = ?\n" + 
                   "           and plpdp.finishingmethod_id = ?\n" + 
                   "           and plpdp.distributionpoint_id = ?)\n";

      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethID);
      stmt.setLong(index++, distribPointID);
      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        standardDeliveryAmount = rs.getInt(1);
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
    
    return standardDeliveryAmount;
  }
  
  @Override
  public InternetOrder getInternetOrder(Transaction trans, long distributionPoint, long orderdate)
      throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InternetOrder io = null;
    try
    {
      // Matches any status, unlike the stock count import, which only reuses closed orders.
      String sql =
          "SELECT IO.INTERNETORDER_ID,\n" + "       IO.Status,\n" + "       IO.WEBUSER_ID\n" +
              "  FROM INTERNETORDER IO\n" + " WHERE IO.Distributionpoint_Link_Id = ?\n" +
              "   AND IO.ORDERDATE = ?";
      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, distributionPoint);
      // orderdate is epoch milliseconds; if it carries a time of day the comparison with the
      // stored date may not match.
      stmt.setDate(index++, new java.sql.Date(orderdate));

      rs = stmt.executeQuery();
      if (rs.next())
      {
        // Only ID, status and web user ID are filled; the order's lines are not loaded.
        io = new InternetOrder();
        io.setID(rs.getLong(1));
        io.setStatus(rs.getInt(2));
        WEBUser w = new WEBUser();
        w.setID(rs.getLong(3));
        io.setWebUser(w);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Returns null on error as well as when no order exists, so callers cannot distinguish the
      // two.
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return io;
  }

  @Override
  public InternetOrderLine getInternetOrderLine(Transaction trans, long internetOrderID,
      long productID, long sizeID, long finMethodID) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InternetOrderLine iol = null;
    try
    {
      String sql =
          "SELECT IOL.INTERNETORDERLINE_ID\n" + "  FROM INTERNETORDERLINE IOL\n" +
              " WHERE IOL.INTERNETORDER_ID = ?\n" + "   AND IOL.PRODUCT_LINK_ID = ?\n" +
              "   AND IOL.SIZEDEFINITION_LINK_ID = ?\n" + "   AND IOL.FINISHINGMETHOD_ID = ?";
      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, internetOrderID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeID);
      stmt.setLong(index++, finMethodID);

      rs = stmt.executeQuery();
      if (rs.next())
      {
        // Only the ID is set; quantity and other fields are left at their defaults.
        iol = new InternetOrderLine();
        iol.setID(rs.getLong(1));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return iol;
  }

  public ArrayList<String> getCountedInternetOrderCustomersForLogOff(Transaction trans, long webUserID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date today = new java.sql.Date(System.currentTimeMillis());
    ArrayList<String> al  = new ArrayList<String>();
    try
    {
      // The web user must be linked to the customer and either be linked to this department or
      // have no department links at all for that customer, in which case all departments count.
      String sqlStatement = "select DISTINCT C.CUSTOMERNUMBER " + 
                            "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, CUSTOMER C, CUSTOMERINTERNETOPTIONS CIO " +
                            "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                            "DEP.CUSTOMER_ID = C.CUSTOMER_ID and C.CUSTOMER_ID = CIO.CUSTOMER_ID and CIO.STOCKCOUNTWEBPORTAL = 'Y' and " +
                            "IO.STATUS = 2 and IO.ORDERDATE > ? " +  
                            "and exists (SELECT 1 FROM WEBUSERCUSTOMER WUC WHERE WUC.WEBUSER_ID = ? AND WUC.CUSTOMER_ID = C.CUSTOMER_ID) " +
                            "and (exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " +
                            "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) " +
                            " or not exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST where " +
                            " WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " +
                            "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)" +  
                            ")";
      
      stmt = con.prepareStatement(sqlStatement);
      
      // Only orders of the last 7 days
      stmt.setDate(1, ABSUtil.getDatePlusDays(today, -7));
      stmt.setLong(2,webUserID);
      stmt.setLong(3,webUserID);
      stmt.setLong(4,webUserID);
      rs = stmt.executeQuery();
      
      while (rs.next())
      {
        // Customer numbers are read as long, so leading zeros or non-numeric characters would be
        // lost or fail.
        long customerNumber = rs.getLong(1);        
        al.add(String.valueOf(customerNumber));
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
    return al;
  }
  
  @Override
  public void generateInternetOrders(Transaction trans, ArrayList<Date> dates, long customerID,
        long stockCountScheduleID, long languageID1, long languageID2, long webUserID,
        long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    CallableStatement stmt = null;
    int debugLevel = 0;
    Plant plant = getSession().getCurrentBusinessUnit().getPlant();
    try
    {
      // On failure the level stays 0 and the NLS logging below is skipped.
      debugLevel = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
    }

    String msgLogging = "";
    // At debug level 6 the NLS territory settings are logged to the database
    if (debugLevel ==  6)
    {
      ArrayList<String> nlsTerritories = AppServer.getInstance().getNLSTerritory();

      if (nlsTerritories != null && nlsTerritories.size() > 0)
        msgLogging = "GenerateInternetOrders | NLS_TERRITORY value from NLS_SESSION_PARAMETERS = " + ( nlsTerritories.get(0) != null ? nlsTerritories.get(0) : " " ) + " and value from DATABASESETTINGS = " + ( nlsTerritories.get(1) != null ? nlsTerritories.get(1) : " " );

      // Writes even when the message is empty because no territories were returned.
      ExceptionHandlerServer.writeMessageToDatabase(2, getSession(), getSession().getSysUserProfile().getName(), msgLogging.toString(), null, null, null);
    }

    try
    {
      // An empty or null date list makes no database call.
      if (dates != null && dates.size() > 0)
      {
        Iterator<Date> it = dates.iterator();
        Date date = null;
        while (it.hasNext())
        {
          date = it.next();
          // A new call is prepared for every date and only the last one is closed in the finally
          // block.
          stmt = conn.prepareCall("{call GenerateInternetOrders(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
          stmt.setLong(1, customerID);
          stmt.setLong(2, stockCountScheduleID);
          stmt.setLong(3, languageID1);
          stmt.setLong(4, languageID2);
          stmt.setLong(5, webUserID);
          stmt.setLong(6, fromDepartmentNo);
          stmt.setLong(7, toDepartmentNo);
          stmt.setDate(8, date);
          stmt.setLong(9, trans.getSysUserID());
          stmt.setLong(10, reportRunID);
          stmt.execute();
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void emailFutureDeliveryQty(Transaction trans, long distributionPointID) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    CallableStatement stmt = null;
    
    try
    {
      stmt = conn.prepareCall("{call ecl_mail_futuredelqty(?, ?, ?)}");
      stmt.setLong(1, distributionPointID);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      // The sender address is fixed here and not read from settings.
      stmt.setString(3, "enquiries@mailer.example");
      stmt.execute();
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
}
