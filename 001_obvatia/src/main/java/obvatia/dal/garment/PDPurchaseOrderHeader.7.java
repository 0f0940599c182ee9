package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPurchaseOrderHeader
  extends PersistenceDelegate<PurchaseOrderHeader>
  implements IPDPurchaseOrderHeader
{
  private IPDStatus pdStatus;
  private IPDPurchaseOrderAddressInfo pdPurchaseOrderAddressInfo;

  @Override
  public PurchaseOrderHeader getPOHForStockTransHeader(Transaction trans, WorkOrder wo) throws ServerArchipelException
  {
    if (wo == null) {
      return null;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PurchaseOrderHeader poh = null;
    String sqlStatement = "";
    try
    {
      if (wo.getOrigin() != 8) {
        sqlStatement = " select 1, poh.purchaseorderheader_id, poh.businessunit_id, poh.stockroom_id, poh.customer_link_id   from purchaseorderheader poh   where poh.purchaseordernumber  = ? " + (wo.getBusinessUnit() != null ? "  and poh.businessunit_id = ? " : "");
      }
      else
      {
        sqlStatement = " select 1, poh.purchaseorderheader_id, poh.businessunit_id, poh.stockroom_id, poh.customer_link_id  \n from purchaseorderheader poh, workorder wo, customer cu, customer_link cul where \ncu.customer_id=cul.customer_id \nand cul.customer_link_id=wo.customer_link_id \nand poh.businessunit_id=cu.defaultbusinessunit_id \n  and to_char(poh.purchaseordernumber)=trim(wo.referencenumber) \nand poh.purchaseordernumber  = ?  union \n  select 2,\n poh.purchaseorderheader_id,        poh.businessunit_id,        poh.stockroom_id,        poh.customer_link_id   from purchaseorderheader poh,        workorder           wo  where  to_char(poh.purchaseordernumber) = trim(wo.referencenumber)    and poh.purchaseordernumber = ?      order by 1";
      }

      stmt = con.prepareStatement(sqlStatement);
      int indx = 1;
      if ((wo.getOrigin() != 8) && (wo.getBusinessUnit() != null)) {
        stmt.setLong(indx++, ABSUtil.toLong(wo.getReferenceNumber(), -1L));
        stmt.setLong(indx++, wo.getBusinessUnit().getID());
      }
      else {
        stmt.setLong(indx++, ABSUtil.toLong(wo.getReferenceNumber(), -1L));
        // only the union query has a second placeholder
        if (wo.getOrigin() == 8) {
          stmt.setLong(indx++, ABSUtil.toLong(wo.getReferenceNumber(), -1L));
        }
      }
      rs = stmt.executeQuery();
      if (rs.next())
      {
        poh = new PurchaseOrderHeader(rs.getLong(2));
        poh.setBusinessUnit(new BusinessUnit(rs.getLong(3)));
        poh.setStockRoom(new StockRoom(rs.getLong(4)));
        if (rs.wasNull()) {
          poh.setStockRoom(null);
        }
        poh.setCustomer(new Customer(rs.getLong(5)));
        if (rs.wasNull()) {
          poh.setCustomer(null);
        }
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
    return poh;
  }

  @Override
  public int getPOHType(Transaction trans, long poNumber)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result = 0;
    try
    {
      long buID = getSession().getCurrentBusinessUnit().getID();

      stmt = con.prepareStatement("SELECT PURCHASEORDERTYPE FROM PURCHASEORDERHEADER WHERE PURCHASEORDERNUMBER = ? AND BUSINESSUNIT_ID = ?");

      stmt.setLong(1, poNumber);
      stmt.setLong(2, buID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  @Override
  public WorkOrder getSDOForPurchaseOrder(Transaction trans, long poID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrder wo = null;
    try
    {
      getSession().getCurrentBusinessUnit().getID();
      String sqlString = "      select wo.workordernumber,  SDODESC.DESCRIPTION, wo.expectedcompletedate           from  purchaseorderheader a, workorder wo left outer join STATUS_DESC SDODESC on            SDODESC.STATUS_ID = wo.STATUS_ID            and SDODESC.LANGUAGE_ID = ?            where wo.referencenumber = to_char(a.purchaseordernumber)            and wo.processingstockroom_id = a.suplyingstockroom_id            and a.purchaseorderheader_ID = ?            and wo.origin = ? ";

      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, poID);
      stmt.setLong(3, 8L);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        wo = new WorkOrder();
        wo.setWorkOrderNumber(rs.getLong(1));
        DescriptionObject sdoStatus = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(2));

        ArrayList dobSDOStatus = new ArrayList();
        dobSDOStatus.add(sdoStatus);
        wo.setStatus(new Status(-1L));
        wo.getStatus().setAllDescriptions(dobSDOStatus);
        wo.setExpectedCompleteDate(rs.getDate(3));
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
    return wo;
  }

  @Override
  public boolean checkPurchaseOrderForSupplier(Transaction trans, long supplierID, Date dateactive, Date dateinactive)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String pohStatus = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale()) + "," + AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
    try
    {
      try
      {
        String sql = new StringBuilder().append("select 1 from purchaseorderheader poh where poh.supplier_id = ? and poh.status_id not in (").append(pohStatus).append(") ").append("and (poh.requestedDate < ? or poh.requestedDate >= ?) ").toString();

        stmt = con.prepareStatement(sql);
        stmt.setLong(1, supplierID);
        stmt.setDate(2, dateactive);
        stmt.setDate(3, dateinactive);
        rs = stmt.executeQuery();
        if (rs.next()) {
          return true;
        }
        return false;
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
        return false;
      }
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  protected void actionsAfterStorePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    PurchaseOrderHeader po = obj;
    if (po.getPurchaseOrderAddressInfo() != null)
    {
      if (po.getPurchaseOrderAddressInfo().getDbFlag() == 'U')
      {
        pdPurchaseOrderAddressInfo.store(trans, po.getPurchaseOrderAddressInfo());
      }
      else if (po.getPurchaseOrderAddressInfo().getDbFlag() == 'I')
      {
        pdPurchaseOrderAddressInfo.create(trans, po.getPurchaseOrderAddressInfo());
      }
      else if (po.getPurchaseOrderAddressInfo().getDbFlag() == 'D')
      {
        pdPurchaseOrderAddressInfo.remove(trans, po.getPurchaseOrderAddressInfo().getID());
      }
    }
    try
    {
      boolean hasTransfer = AppServer.getInstance().hasModule("TRANSFERSTOCK");
      pdStatus.loadInfo(trans, po.getStatus());
      if ((hasTransfer) && (po.getPurchaseorderType() == 1) && 
        ((po.getStatus().getCode().equals("40")) || (po.getStatus().getCode().equals("50"))))
      {
        updateStockTransferLines(trans, po);
        updateStockTransferHeader(trans, po);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.addToLog(e.getMessage());
    }
  }

  @Override
  protected void actionsBeforeCreatePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    PurchaseOrderHeader po = obj;
    if ((po.getOrderPriority() == null) || (po.getOrderPriority().getID() < 1L))
    {
      SelectionCriteria sc = new SelectionCriteria();
      sc = null;
      String sql = "select opr.orderpriority_id\n  from orderpriority opr\n  where opr.ordertype = 2\n  and opr.standardpriority = 'Y'";
      long id = ABSUtil.toLong(selectOneColumnGeneric(trans, sql, sc), -1L);
      if (po.getOrderPriority() == null) {
        po.setOrderPriority(new OrderPriority(id));
      } else {
        po.getOrderPriority().setID(id);
      }
    }
  }

  @Override
  protected void actionsBeforeStorePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    actionsBeforeCreatePO(trans, obj);
  }

  @Override
  public PurchaseOrderHeader getPOHMinimalInfoForPOLine(Transaction trans, long poLineID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PurchaseOrderHeader poh = new PurchaseOrderHeader();
    try
    {
      String sqlStatement = "select POH.PURCHASEORDERHEADER_ID, POH.PURCHASEORDERTYPE, POH.PURCHASEORDERNUMBER  " + " from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL " + " where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID " + "   and POL.PURCHASEORDERLINE_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, poLineID);
      rs = stmt.executeQuery();

      rs.next();
      int index = 1;
      poh.setID(rs.getLong(index++));
      poh.setPurchaseorderType(rs.getInt(index++));
      poh.setPurchaseOrderNumber(rs.getLong(index++));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return poh;
  }

  @Override
  public PurchaseOrderHeader getPOHMinimalStockroomInfoForPOLine(Transaction trans, long poLineID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PurchaseOrderHeader poh = new PurchaseOrderHeader();
    try
    {
      String sqlStatement = "select POH.PURCHASEORDERHEADER_ID,\r\n       POH.PURCHASEORDERTYPE, \n       POH.PURCHASEORDERNUMBER, \n       POH.CURRENCY_ID, \n       POH.SUPPLIER_ID, \n       POH.STOCKROOM_ID, \n       POH.SHIPTO, \n       POH.SHIPTOSTOCKROOM_ID \n  from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL \n where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n   and POL.PURCHASEORDERLINE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, poLineID);
      rs = stmt.executeQuery();

      rs.next();
      int index = 1;
      poh.setID(rs.getLong(index++));
      poh.setPurchaseorderType(rs.getInt(index++));
      poh.setPurchaseOrderNumber(rs.getLong(index++));
      poh.setCurrency(new Currency(rs.getLong(index++)));
      poh.setSupplier(new Supplier(rs.getLong(index++)));
      poh.setStockRoom(new StockRoom(rs.getLong(index++)));
      poh.setShipTo(rs.getInt(index++));
      long shipToStockroomID = rs.getLong(index++);
      if (rs.wasNull()) {
        poh.setShipToStockroom(null);
      } else {
        poh.setShipToStockroom(new StockRoom(shipToStockroomID));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return poh;
  }

  @Override
  public boolean isSupplierInactive(Transaction trans, long pohID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      try
      {
        String sql = " SELECT s.dateactive, s.dateinactive, poh.requesteddate \n FROM   supplier s, purchaseorderheader poh \n WHERE  s.supplier_id = poh.supplier_id\n AND poh.purchaseorderheader_id = ? ";

        stmt = con.prepareStatement(sql);
        stmt.setLong(1, pohID);
        rs = stmt.executeQuery();
        if (rs.next())
        {
          Date dateActive = rs.getDate(1);
          Date dateInactive = rs.getDate(2);
          Date requestedDate = rs.getDate(3);
          if ((ABSUtil.compareSQLDates(dateActive, requestedDate) > 0) || (ABSUtil.compareSQLDates(dateInactive, requestedDate) <= 0)) {
            return true;
          }
        }
        return false;
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
        return false;
      }
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    PreparedStatement stmtSeq = null;
    ResultSet rs = null;
    ResultSet rsSeq = null;
    ArrayList al = null;
    ProxyCallbackProgressListener proxyPL = null;
    try
    {
      try
      {
        if (pl != null)
        {
          proxyPL = new ProxyCallbackProgressListener(pl);
          proxyPL.setNoOfUnitsBar(100);
          proxyPL.startProcess();
          proxyPL.setMessage("");
        }
        con = trans.getConnection();
        String sqlStatement = new StringBuilder().append("select a.PURCHASEORDERHEADER_ID,\n       a.PURCHASEORDERNUMBER,\n       a.SUPPLIER_ID, b.suppliernumber, b.name, b.suppliertype,\n       a.CUSTOMER_LINK_ID, e.customernumber, e.name,\n       a.STOCKROOM_ID, d.code, d.name,\n       a.ORDERDATE,\n       a.REQUESTEDDATE,\n       a.STATUS_ID,\n").append(PersistenceDelegate.getCFsDescriptionSubSelect("a.STATUS_ID", "STATUS")).append(", ").append("       a.ORIGIN,\n").append("       a.purchaseordertype ").append(" from purchaseorderheader a ").append("    left outer join stockroom d on a.stockroom_id = d.stockroom_id ").append("    left outer join customer e on a.customer_link_id = e.customer_id ").append("    ,supplier b, status s ").append("where a.supplier_id = b.supplier_id ").append("and a.status_id = s.status_id ").toString();

        SelectionCriteria.ConditionObject co = sc.get_removeCondition("shipToStockRoom");
        long filterForStockroomID = 0L;
        if (co != null)
        {
          sqlStatement = sqlStatement + " and (case when a.shipto <> 1 then a.stockroom_id            when a.shipto = 1 then a.shiptostockroom_id end) = ? ";

          filterForStockroomID = ((Long)co.value).longValue();
        }
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        stmt = con.prepareStatement(sqlStatement);
        int from = 1;
        stmt.setLong(from++, getSession().getCurrentLanguage().getID());
        if (filterForStockroomID > 0L) {
          stmt.setLong(from++, filterForStockroomID);
        }
        if (sqlWhere != null) {
          doBindVariables(from, stmt, sc);
        }

        rs = stmt.executeQuery();

        al = new ArrayList(rs.getFetchSize());
        if ((proxyPL != null) && 
          (rs.last()))
        {
          int unitsBar = rs.getRow();
          if (unitsBar > 0) {
            proxyPL.setNoOfUnitsBar(unitsBar);
          }
          rs.beforeFirst();
        }

        while (rs.next())
        {
          long id = rs.getLong(1);

          int index = 1;index++;
          PurchaseOrderHeader purchaseorderheader = new PurchaseOrderHeader(id);
          purchaseorderheader.setPurchaseOrderNumber(rs.getLong(index++));
          long refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setSupplier(null);
          }
          else {
            purchaseorderheader.setSupplier(new Supplier(refID));
          }

          purchaseorderheader.getSupplier().setSupplierNumber(rs.getInt(index++));
          purchaseorderheader.getSupplier().setName(rs.getString(index++));
          purchaseorderheader.getSupplier().setSupplierType(rs.getInt(index++));

          refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setCustomer(null);
          }
          else
          {
            purchaseorderheader.setCustomer(new Customer(refID));
          }

          if (purchaseorderheader.getCustomer() != null)
          {
            purchaseorderheader.getCustomer().setNumber(rs.getLong(index++));
            purchaseorderheader.getCustomer().setName(rs.getString(index++));
          }
          else
          {
            index += 2;
          }

          refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setStockRoom(null);
          }
          else
          {
            purchaseorderheader.setStockRoom(new StockRoom(refID));
          }

          if (purchaseorderheader.getStockRoom() != null)
          {
            purchaseorderheader.getStockRoom().setCode(rs.getString(index++));
            purchaseorderheader.getStockRoom().setName(rs.getString(index++));
          }
          else
          {
            index += 2;
          }

          purchaseorderheader.setOrderDate(rs.getDate(index++));
          purchaseorderheader.setRequestedDate(rs.getDate(index++));

          refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setStatus(null);
          }
          else {
            purchaseorderheader.setStatus(new Status(refID));
          }
          DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));

          ArrayList descr = new ArrayList();
          descr.add(dob);
          purchaseorderheader.getStatus().setAllDescriptions(descr);
          purchaseorderheader.setOrigin(rs.getInt(index++));
          purchaseorderheader.setPurchaseorderType(rs.getInt(index++));

          al.add(purchaseorderheader);

          if (proxyPL != null)
          {
            proxyPL.incrementBar();
            proxyPL.setMessage("");
          }
        }
      }
      catch (ProcessCancelledException pce) {
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return null;
      }
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
        if (rsSeq != null) {
          rsSeq.close();
        }
        if (stmtSeq != null) {
          stmtSeq.close();
        }

        if (proxyPL != null) {
          proxyPL.endProcess(getSession());
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }
}
