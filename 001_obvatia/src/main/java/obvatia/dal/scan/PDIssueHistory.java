/*
 * Stores and queries issue-history rows in the ISSUEHISTORY table with plain JDBC; each row
 * records an item or quantity issued to a customer or wearer. For single rows, the base
 * PersistenceDelegate uses the four statements set in the constructor. createOrStore binds their
 * parameters and loadInfo reads their columns, both in one fixed column order. The other methods
 * build their own queries for list screens, invoicing, shipment lists and work orders. Each takes
 * its connection from the caller's Transaction and maps rows onto IssueHistory objects or light
 * DTOs. Invoicing runs in two steps: getLinesToInvoice selects uninvoiced rows, then
 * setLinesToInvoiced stamps them with an invoice header.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ShipmentListLine;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.IssueHistoryDTO;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDIssueHistory
  extends PersistenceDelegate<IssueHistory>
  implements IPDIssueHistory
{
  /**
   * Looks up the invoicing business unit for a customer and product pair before an issue row is
   * created or stored.
   */
  private IPDProduct pdProduct;
  /**
   * Resolves the cost center code and description attached to each row in getCollectionPerf.
   */
  private IPDCostCenter pdCostCenter;
  /**
   * Fetches invoice header details for the invoice export query, once per run of rows that share a
   * header id.
   */
  private IPDInvoiceHeader pdInvoiceHeader;
  
  public PDIssueHistory()
  {
    // The 43 columns here, the STORE SET list and the LOAD select list share one order.
    // createOrStore binds and loadInfo reads by those positions, so adding or moving a column
    // means changing all four places together, and getParams(43) must match the column count.
    this.CREATE = ("insert into ISSUEHISTORY (issuehistory_id, processbusinessunit_id, forbusinessunit_id, uniqueitem_link_id, reasoncode_id, customer_link_id \t, weareremployment_link_id, distributionpoint_link_id, product_link_id, assigndate, incircdate, quantity \t, assignyear, assignweek, assignday, incircyear, incircweek, incircday \t, issuestatus, invoiceheader_id, workstationcode, customerowned, customerrelated, issuegrade_id \t, requestedgrade_id, prepcharge, currency_id, invoicebusinessunit_id, systemuser_id, timestamp \t, primaryid, amount, sizedefinition_link_id, stockroom_id  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, workorder_id  , exportdate , shipmentlistline_id , originalgrade_id, originalstockdefperitem_id  , stockroomlocation_id, fromnonuniquestock )  values (" + getParams(43) + " )");
    
    // STORE binds the same 43 values as CREATE, including issuehistory_id itself. It adds a 44th
    // parameter for the WHERE clause, which createOrStore fills only when it is not creating.
    this.STORE = ("update ISSUEHISTORY set issuehistory_id = ?, processbusinessunit_id = ?, forbusinessunit_id = ?, uniqueitem_link_id = ?, reasoncode_id = ?,  \tcustomer_link_id = ?, weareremployment_link_id = ?, distributionpoint_link_id = ?, product_link_id = ?, assigndate = ?, incircdate = ?,  \tquantity = ?, assignyear = ?, assignweek = ?, assignday = ?, incircyear = ?, incircweek = ?,  \tincircday = ?, issuestatus = ?, invoiceheader_id = ?, workstationcode = ?, customerowned = ?, customerrelated = ?,  \tissuegrade_id = ?, requestedgrade_id = ?, prepcharge = ?, currency_id = ?, invoicebusinessunit_id = ?, systemuser_id = ?,  \ttimestamp = ?, primaryid = ?, amount = ?, sizedefinition_link_id = ?, stockroom_id = ?,  SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, workorder_id = ?  , exportdate = ? , shipmentlistline_id  = ?, originalgrade_id = ?, originalstockdefperitem_id  = ? , stockroomlocation_id = ?, fromnonuniquestock  = ?    where issuehistory_id = ?");
    
    // Only the id is bound; loadInfo starts reading at position 2 because the id is already on the
    // object being loaded.
    this.LOAD = ("select issuehistory_id, processbusinessunit_id, forbusinessunit_id, uniqueitem_link_id, reasoncode_id, customer_link_id \t, weareremployment_link_id, distributionpoint_link_id, product_link_id, assigndate, incircdate, quantity \t, assignyear, assignweek, assignday, incircyear, incircweek, incircday \t, issuestatus, invoiceheader_id, workstationcode, customerowned, customerrelated, issuegrade_id \t, requestedgrade_id, prepcharge, currency_id, invoicebusinessunit_id, systemuser_id, timestamp \t, primaryid, amount, sizedefinition_link_id, stockroom_id  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, workorder_id  , exportdate , shipmentlistline_id , originalgrade_id, originalstockdefperitem_id  , stockroomlocation_id, fromnonuniquestock   from ISSUEHISTORY where issuehistory_id = ? ");
    
    this.REMOVE = "delete from ISSUEHISTORY where issuehistory_id = ?";
  }
  
  /**
   * Fills in the invoiced business unit only when the object has both a customer and a product and
   * no unit yet. It asks pdProduct which unit invoices that product for that customer, so an
   * explicitly set unit is never overwritten.
   */
  protected void actionsBeforeCreatePO(Transaction trans, IssueHistory obj)
    throws ServerArchipelException
  {
    IssueHistory history = obj;
    if ((history.getCustomer() != null) && (history.getProduct() != null) && (history.getInvoicedBusinessUnit() == null)) {
      history.setInvoicedBusinessUnit(this.pdProduct.getInvoiceBusinessUnit(trans, history.getCustomer().getID(), history.getProduct().getID()));
    }
  }
  
  /**
   * Store applies the same defaulting rule, so a row saved without an invoiced business unit gets
   * one on update too.
   */
  protected void actionsBeforeStorePO(Transaction trans, IssueHistory obj)
    throws ServerArchipelException
  {
    actionsBeforeCreatePO(trans, obj);
  }
  
  /**
   * Loads full issue rows matching the criteria, joined to unique or ragged item, customer, wearer
   * employment, product, reason code and invoicing unit. Product, customer and reason code are
   * inner joins, so rows missing any of them never appear. The other joins are outer and can yield
   * NULLs.
   */
  public ArrayList<IssueHistory> getCollection(Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList<IssueHistory> al = null;
    try
    {
      // Column positions read below: 30 to 34 are pool flag, unique item id and primary id, ragged
      // item id and primary id; 35 to 42 are customer, wearer and product fields. 43 is the reason
      // code description and 45 the product description, both subselects in the session language;
      // 44 is the invoicing unit; 46 to 52 are unit code and description, primary id, amount,
      // reason code, size and stock room.
      String sqlStatement = new StringBuilder().append("select ih.issuehistory_id, ih.processbusinessunit_id, ih.forbusinessunit_id, ih.uniqueitem_link_id, ih.reasoncode_id, ih.customer_link_id,  ih.weareremployment_link_id, ih.distributionpoint_link_id, ih.product_link_id,  ih.assigndate, ih.incircdate, ih.quantity, ih.assignyear, ih.assignweek, ih.assignday,  ih.incircyear, ih.incircweek, ih.incircday, ih.issuestatus, ih.invoiceheader_id,  ih.workstationcode, ih.customerowned, ih.customerrelated, ih.issuegrade_id,  ih.requestedgrade_id, ih.prepcharge, ih.currency_id, ih.systemuser_id, ih.timestamp, ui.poolitem, ui.uniqueitem_id, ui.primaryid, ri.raggeditem_id, ri.primaryid , cust.customer_id, cust.customernumber, cust.name , wearer.weareremployment_id, wearer.wearernumber, wearer.wearername, prod.code, prod.product_id,  ").append(getCFsDescriptionSubSelect("IH.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID()))).append(", ").append("ih.invoicebusinessunit_id, ").append("").append(getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID()))).append(", ").append("bu.code,bu.description,ih.primaryid , ih.amount , rc.code,ih.sizedefinition_link_id, ih.stockroom_id ").append("from issuehistory ih ").append("      left outer join  ").append("                (uniqueitem_link uil  ").append("                      left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id  ").append("                      left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id ) ").append("            on ih.uniqueitem_link_id = uil.uniqueitem_link_id ").append("      left outer join invoiceheader on ih.invoiceheader_id = invoiceheader.invoiceheader_id  ").append("      left outer join weareremployment_link wearer on ih.weareremployment_link_id = wearer.weareremployment_link_id  ").append("      left outer join businessunit bu on ih.invoicebusinessunit_id = bu.businessunit_id  ").append("   , product_link prod, customer_link cust, reasoncode rc ").append("where ih.product_link_id = prod.product_link_id and ").append("      ih.customer_link_id = cust.customer_link_id and ").append("      ih.reasoncode_id = rc.reasoncode_id ").toString();
      
      // When the criteria give no WHERE text, nothing is appended and nothing is bound, so the
      // bind step below must repeat the same null test.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // The sort by product, size and requested grade is applied after any criteria, so callers
      // receive rows grouped that way.
      sqlStatement = sqlStatement + " order by ih.product_link_id, ih.sizedefinition_link_id, ih.requestedgrade_id ";
      
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      
      // getFetchSize is only a capacity hint; the list still grows with each row added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        IssueHistory issuehistory = new IssueHistory(id);
        
        long processBusinessUnitId = rs.getLong(2);
        if (rs.wasNull()) {
          issuehistory.setProcessBusinessUnit(null);
        } else {
          issuehistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitId));
        }
        long forBusinessUnitId = rs.getLong(3);
        if (rs.wasNull()) {
          issuehistory.setForBusinessUnit(null);
        } else {
          issuehistory.setForBusinessUnit(new BusinessUnit(forBusinessUnitId));
        }
        long reasonCodeId = rs.getLong(5);
        if (rs.wasNull()) {
          issuehistory.setReasonCode(null);
        } else {
          issuehistory.setReasonCode(new ReasonCode(reasonCodeId));
        }
        // The inner join on reason code means column 5 is never NULL here, so the description can
        // be attached without a null check.
        issuehistory.getReasonCode().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(43));
        
        long distributionPointId = rs.getLong(8);
        if (rs.wasNull()) {
          issuehistory.setDistributionPoint(null);
        } else {
          issuehistory.setDistributionPoint(new DistributionPoint(distributionPointId));
        }
        issuehistory.setAssignDate(rs.getTimestamp(10));
        issuehistory.setInCircDate(rs.getDate(11));
        issuehistory.setQuantity(rs.getInt(12));
        issuehistory.setAssignYear(rs.getInt(13));
        issuehistory.setAssignWeek(rs.getInt(14));
        issuehistory.setAssignDay(rs.getInt(15));
        issuehistory.setInCircYear(rs.getInt(16));
        issuehistory.setInCircWeek(rs.getInt(17));
        issuehistory.setInCircDay(rs.getInt(18));
        issuehistory.setIssueStatus(rs.getInt(19));
        // A NULL invoice header is kept as 0, the value that createOrStore writes back as NULL and
        // that the invoicing queries treat as not yet invoiced.
        long idIH = rs.getLong(20);
        if (rs.wasNull()) {
          idIH = 0L;
        }
        issuehistory.setInvoiceHeaderID(idIH);
        issuehistory.setWorkstationCode(rs.getString(21));
        // Flags are stored as "Y"/"N" text; anything other than "Y", including NULL, reads as
        // false.
        issuehistory.setCustomerOwned("Y".equals(rs.getString(22)));
        issuehistory.setCustomerRelated("Y".equals(rs.getString(23)));
        
        long issueGradeId = rs.getLong(24);
        if (rs.wasNull()) {
          issuehistory.setIssueGrade(null);
        } else {
          issuehistory.setIssueGrade(new QualityGrade(issueGradeId));
        }
        long requestedGradeId = rs.getLong(25);
        if (rs.wasNull()) {
          issuehistory.setRequestedGrade(null);
        } else {
          issuehistory.setRequestedGrade(new QualityGrade(requestedGradeId));
        }
        issuehistory.setPrepCharge(rs.getDouble(26));
        // -999 marks a prep charge that is not set
        if (rs.wasNull()) {
          // setLinesToInvoiced turns this marker back into a NULL column when the line is
          // invoiced.
          issuehistory.setPrepCharge(-999.0D);
        }
        long currencyId = rs.getLong(27);
        if (rs.wasNull()) {
          issuehistory.setCurrency(null);
        } else {
          issuehistory.setCurrency(new Currency(currencyId));
        }
        issuehistory.setSystemUserID(rs.getLong(28));
        issuehistory.setTimestamp(rs.getTimestamp(29));
        
        // The customer number and name come from customer_link; a Customer is built only when the
        // link row's customer id is present.
        long custId = rs.getLong(35);
        if (!rs.wasNull())
        {
          Customer cust = new Customer(custId);
          cust.setNumber(rs.getLong(36));
          cust.setName(rs.getString(37));
          issuehistory.setCustomer(cust);
        }
        else
        {
          issuehistory.setCustomer(null);
        }
        long wearerEmpl = rs.getLong(38);
        if (!rs.wasNull())
        {
          WearerEmployment wel = new WearerEmployment(wearerEmpl);
          // The wearer is built without an id; only its number and full name from the link row are
          // filled.
          wel.setWearer(new Wearer());
          wel.getWearer().setFullName(rs.getString(40));
          wel.getWearer().setWearerNumber(rs.getLong(39));
          
          issuehistory.setWearerEmployment(wel);
        }
        else
        {
          issuehistory.setWearerEmployment(null);
        }
        // Column 30 picks the subclass: a pool flag of 1 makes a UniqueItemPool, and any other
        // value makes a UniqueItemNonPool.
        long uiID = rs.getLong(31);
        if (!rs.wasNull())
        {
          int poolItem = rs.getInt(30);
          if (poolItem == 1) {
            issuehistory.setUniqueItem(new UniqueItemPool(uiID));
          } else {
            issuehistory.setUniqueItem(new UniqueItemNonPool(uiID));
          }
          issuehistory.getUniqueItem().setPrimaryID(rs.getString(32));
        }
        // If the link row also points to a ragged item, that item replaces any unique item set
        // above, as a UniqueItemNonPool holding the ragged item's id and primary id.
        long riID = rs.getLong(33);
        if (!rs.wasNull())
        {
          issuehistory.setUniqueItem(new UniqueItemNonPool(riID));
          issuehistory.getUniqueItem().setPrimaryID(rs.getString(34));
        }
        long prodId = rs.getLong(42);
        if (!rs.wasNull())
        {
          Product prod = new Product(prodId);
          prod.setCode(rs.getString(41));
          
          // The description is applied only when the subselect found one for the current language;
          // otherwise the product carries no description.
          String prodDesc = rs.getString(45);
          if (!rs.wasNull()) {
            prod.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);
          }
          issuehistory.setProduct(prod);
        }
        else
        {
          issuehistory.setProduct(null);
        }
        // The invoicing unit's code and description come from the businessunit outer join, so both
        // are set only when the unit id is present.
        long invoicedBusinessUnitId = rs.getLong(44);
        if (rs.wasNull())
        {
          issuehistory.setInvoicedBusinessUnit(null);
        }
        else
        {
          issuehistory.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitId));
          issuehistory.getInvoicedBusinessUnit().setCode(rs.getString(46));
          issuehistory.getInvoicedBusinessUnit().setDescription(rs.getString(47));
        }
        issuehistory.setPrimaryID(rs.getString(48));
        
        issuehistory.setAmount(rs.getDouble(49));
        issuehistory.getReasonCode().setCode(rs.getString(50));
        // Size definition is always set, with id 0 when the column is NULL, because getLong
        // returns 0 for SQL NULL and no wasNull check follows.
        issuehistory.setSizeDefinition(new SizeDefinition(rs.getLong(51)));
        
        long stockRoomId = rs.getLong(52);
        if (rs.wasNull()) {
          issuehistory.setStockRoom(null);
        } else {
          issuehistory.setStockRoom(new StockRoom(stockRoomId));
        }
        al.add(issuehistory);
      }
    }
    catch (Exception e)
    {
      // If handle returns normally, the method returns the rows built so far. The result is null
      // if the failure came before the list was created.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  
  /**
   * Returns lightweight IssueHistoryDTO rows for list display, each with a cost center resolved
   * per row. The rows carry customer and wearer names, item primary id, product and reason code
   * codes and descriptions, and invoicing unit. It uses the same joins as getCollection but has no
   * ORDER BY, so row order is left to the database.
   */
  public ArrayList getCollectionPerf(Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList al = null;
    try
    {
      // nvl turns a missing invoice header into 0 and takes the unique item's primary id, falling
      // back to the ragged item's. Column 20 is the wearer's distribution point and 21 the issue's
      // own; both are resolved below.
      String sqlStatement = new StringBuilder().append("select ih.issuehistory_id, \t\t\t  nvl(invoiceheader.invoiceheader_id, 0), \t\t\t\tih.systemuser_id, \t\t\t\tih.timestamp, \t\t\t\tih.incircdate, \t\t\t\tcust.customernumber, \t\t\t\tcust.name, \t\t\t\twearer.wearernumber, \t\t\t\twearer.wearername, \t\t\t\tnvl(ui.primaryid, ri.primaryid), \t\t\t\tprod.code, ").append(getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID()))).append(", ").append("\t\t\t\trc.code, ").append(getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID()))).append(", ").append("\t\t\t\tih.quantity, ").append("\t\t\t\tih.issuestatus, ").append("\t\t\t\tbu.code, ").append("\t\t\t\tbu.description, ").append("\t\t\t\tih.amount, ").append("\t\t\t\twearer.distributionpoint_link_id, ").append("\t\t\t\tih.distributionpoint_link_id, ").append("       ih.customer_link_id ").append("  from issuehistory ih ").append("       left outer join ").append("            (uniqueitem_link uil ").append("                left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id ").append("                left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id ").append("            ) on ih.uniqueitem_link_id = uil.uniqueitem_link_id ").append("       left outer join invoiceheader on ih.invoiceheader_id = invoiceheader.invoiceheader_id ").append("       left outer join weareremployment_link wearer on ih.weareremployment_link_id = wearer.weareremployment_link_id ").append("       left outer join businessunit bu on ih.invoicebusinessunit_id = bu.businessunit_id, ").append("       product_link prod, customer_link cust, reasoncode rc ").append(" where ih.product_link_id = prod.product_link_id ").append("   and ih.customer_link_id = cust.customer_link_id ").append("   and ih.reasoncode_id = rc.reasoncode_id ").toString();
      
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // 1004 and 1007 are ResultSet.TYPE_SCROLL_INSENSITIVE and CONCUR_READ_ONLY. A scrollable
      // cursor is needed so that last, getRow and beforeFirst can count the rows before any is
      // read.
      stmt = con.prepareStatement(sqlStatement, 1004, 1007);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      
      // Moving to the last row and reading its number gives the row count: 250 rows give 250, and
      // an empty result gives 0. beforeFirst then rewinds so the loop sees every row.
      rs.last();
      int size = rs.getRow();
      rs.beforeFirst();
      
      // The list is sized with the exact row count found above and given the server error log.
      al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), size);
      
      IssueHistoryDTO vo = null;
      while (rs.next())
      {
        // Constructor arguments follow columns 1 through 19 in order; the product and reason code
        // description subselects arrive as columns 12 and 14.
        vo = new IssueHistoryDTO(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getTimestamp(4), rs.getDate(5), rs.getLong(6), rs.getString(7), rs.getLong(8), rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12), rs.getString(13), rs.getString(14), rs.getInt(15), rs.getInt(16), rs.getString(17), rs.getString(18), rs.getDouble(19));
        
        // wearer distribution point first, then the issue's own, else -1
        long distPointLinkID = rs.getLong(20);
        if (rs.wasNull()) {
          // Example: a NULL wearer point with issue point 55 gives 55; both NULL gives -1.
          distPointLinkID = rs.getLong(21);
          if (rs.wasNull()) {
            distPointLinkID = -1L;
          }
        }
        ArrayList costCenters = new ArrayList(2);
        // One cost center lookup runs per row, using the resolved distribution point and the
        // customer link id in column 22. The ArrayList(2) built just before is replaced by the
        // returned list.
        costCenters = this.pdCostCenter.getHistoryCostCenter(trans, distPointLinkID, rs.getLong(22));
        // The returned list holds the code at index 0 and the description at index 1; an empty
        // list leaves both unset on the DTO.
        if (!costCenters.isEmpty())
        {
          vo.setCostCenterCode((String)costCenters.get(0));
          vo.setCostCenterDesc((String)costCenters.get(1));
        }
        // The loop stops as soon as the list refuses an element, so the result can hold fewer rows
        // than the query returned.
        if (!al.add(vo)) {
          break;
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
    return al;
  }
  
  /**
   * Reads one row by id into the given object, which must already carry its id; a missing row
   * raises SQLException with the NO_DATA_FOUND code. The caller owns the statement, so only the
   * result set is closed here.
   */
  public void loadInfo(Connection conn, PreparedStatement stmt, IssueHistory po)
    throws Exception
  {
    ResultSet rs = null;
    try
    {
      IssueHistory issuehistory = po;
      
      stmt.setLong(1, issuehistory.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      long processBusinessUnitId = rs.getLong(2);
      if (rs.wasNull()) {
        issuehistory.setProcessBusinessUnit(null);
      } else {
        issuehistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitId));
      }
      long forBusinessUnitId = rs.getLong(3);
      if (rs.wasNull()) {
        issuehistory.setForBusinessUnit(null);
      } else {
        issuehistory.setForBusinessUnit(new BusinessUnit(forBusinessUnitId));
      }
      long uniqueItemId = rs.getLong(4);
      if (rs.wasNull()) {
        issuehistory.setUniqueItem(null);
      } else {
        // The item is always built as UniqueItemNonPool, since LOAD reads no pool flag.
        issuehistory.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
      }
      long reasonCodeId = rs.getLong(5);
      if (rs.wasNull()) {
        issuehistory.setReasonCode(null);
      } else {
        issuehistory.setReasonCode(new ReasonCode(reasonCodeId));
      }
      long customerId = rs.getLong(6);
      if (rs.wasNull()) {
        issuehistory.setCustomer(null);
      } else {
        issuehistory.setCustomer(new Customer(customerId));
      }
      long wearerEmploymentId = rs.getLong(7);
      if (rs.wasNull()) {
        issuehistory.setWearerEmployment(null);
      } else {
        issuehistory.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
      }
      long distributionPointId = rs.getLong(8);
      if (rs.wasNull()) {
        issuehistory.setDistributionPoint(null);
      } else {
        issuehistory.setDistributionPoint(new DistributionPoint(distributionPointId));
      }
      long productId = rs.getLong(9);
      if (rs.wasNull()) {
        issuehistory.setProduct(null);
      } else {
        issuehistory.setProduct(new Product(productId));
      }
      issuehistory.setAssignDate(rs.getTimestamp(10));
      issuehistory.setInCircDate(rs.getDate(11));
      issuehistory.setQuantity(rs.getInt(12));
      issuehistory.setAssignYear(rs.getInt(13));
      issuehistory.setAssignWeek(rs.getInt(14));
      issuehistory.setAssignDay(rs.getInt(15));
      issuehistory.setInCircYear(rs.getInt(16));
      issuehistory.setInCircWeek(rs.getInt(17));
      issuehistory.setInCircDay(rs.getInt(18));
      issuehistory.setIssueStatus(rs.getInt(19));
      long idIH = rs.getLong(20);
      if (rs.wasNull()) {
        idIH = 0L;
      }
      issuehistory.setInvoiceHeaderID(idIH);
      issuehistory.setWorkstationCode(rs.getString(21));
      issuehistory.setCustomerOwned("Y".equals(rs.getString(22)));
      issuehistory.setCustomerRelated("Y".equals(rs.getString(23)));
      long issueGradeId = rs.getLong(24);
      if (rs.wasNull()) {
        issuehistory.setIssueGrade(null);
      } else {
        issuehistory.setIssueGrade(new QualityGrade(issueGradeId));
      }
      long requestedGradeId = rs.getLong(25);
      if (rs.wasNull()) {
        issuehistory.setRequestedGrade(null);
      } else {
        issuehistory.setRequestedGrade(new QualityGrade(requestedGradeId));
      }
      // getDouble returns 0 for a SQL NULL and no wasNull check follows, so a missing prep charge
      // loads here as 0.0.
      issuehistory.setPrepCharge(rs.getDouble(26));
      
      long currencyId = rs.getLong(27);
      if (rs.wasNull()) {
        issuehistory.setCurrency(null);
      } else {
        issuehistory.setCurrency(new Currency(currencyId));
      }
      long invoicedBusinessUnitId = rs.getLong(28);
      if (rs.wasNull()) {
        issuehistory.setInvoicedBusinessUnit(null);
      } else {
        issuehistory.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitId));
      }
      issuehistory.setSystemUserID(rs.getLong(29));
      issuehistory.setTimestamp(rs.getTimestamp(30));
      issuehistory.setPrimaryID(rs.getString(31));
      
      issuehistory.setAmount(rs.getDouble(32));
      long sizeDefinitionId = rs.getLong(33);
      if (rs.wasNull()) {
        issuehistory.setSizeDefinition(null);
      } else {
        issuehistory.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
      }
      long stockRoomId = rs.getLong(34);
      if (rs.wasNull()) {
        issuehistory.setStockRoom(null);
      } else {
        issuehistory.setStockRoom(new StockRoom(stockRoomId));
      }
      long substituteProductId = rs.getLong(35);
      if (rs.wasNull()) {
        issuehistory.setSubstituteProduct(null);
      } else {
        issuehistory.setSubstituteProduct(new Product(substituteProductId));
      }
      long substituteSizeDefinitionId = rs.getLong(36);
      if (rs.wasNull()) {
        issuehistory.setSubstituteSizeDefinition(null);
      } else {
        issuehistory.setSubstituteSizeDefinition(new SizeDefinition(substituteSizeDefinitionId));
      }
      long workOrderId = rs.getLong(37);
      if (rs.wasNull()) {
        issuehistory.setWorkOrder(null);
      } else {
        issuehistory.setWorkOrder(new WorkOrder(workOrderId));
      }
      issuehistory.setExportdate(rs.getDate(38));
      

      long shipmentListLineId = rs.getLong(39);
      if (rs.wasNull()) {
        issuehistory.setShipmentListLine(null);
      } else {
        issuehistory.setShipmentListLine(new ShipmentListLine(shipmentListLineId));
      }
      long originalGradeId = rs.getLong(40);
      if (rs.wasNull()) {
        issuehistory.setOriginalGrade(null);
      } else {
        issuehistory.setOriginalGrade(new QualityGrade(originalGradeId));
      }
      long originalStockDefPerItemId = rs.getLong(41);
      if (rs.wasNull()) {
        issuehistory.setOriginalStockDefPerItem(null);
      } else {
        issuehistory.setOriginalStockDefPerItem(new StockDefinitionPerItem(originalStockDefPerItemId));
      }
      long stockRoomLocationId = rs.getLong(42);
      if (rs.wasNull()) {
        issuehistory.setStockRoomLocation(null);
      } else {
        issuehistory.setStockRoomLocation(new StockRoomLocation(stockRoomLocationId));
      }
      // Unlike the "Y"/"N" flags above, this one is a nullable Boolean: NULL stays null, "Y"
      // becomes true and any other text becomes false.
      String fromNonUniqueStock = rs.getString(43);
      if (rs.wasNull()) {
        issuehistory.setFromNonUniqueStock(null);
      } else {
        issuehistory.setFromNonUniqueStock("Y".equals(fromNonUniqueStock));
      }
    }
    finally
    {
      DbUtils.close(rs);
    }
  }
  
  public void loadDetails(Transaction trans, IssueHistory po)
    throws ServerArchipelException
  {
    IssueHistory issuehistory = po;
  }
  
  /**
   * Binds all 43 columns for CREATE or STORE and runs the update. On create, the id comes from
   * getTableNextID for ISSUEHISTORY and is returned. On store, the object's own id goes to
   * positions 1 and 44 and the method returns 0. A store that touches no row throws SQLException
   * with NO_DATA_FOUND.
   */
  public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception
  {
    long id = 0L;
    IssueHistory issuehistory = (IssueHistory)po;
    if (createOperation)
    {
      id = getTableNextID(conn, "ISSUEHISTORY");
      stmt.setLong(1, id);
    }
    else
    {
      stmt.setLong(1, issuehistory.getID());
    }
    if (issuehistory.getProcessBusinessUnit() == null) {
      // 2 is java.sql.Types.NUMERIC, used for each nullable foreign key so that a missing
      // reference is written as NULL.
      stmt.setNull(2, 2);
    } else {
      stmt.setLong(2, issuehistory.getProcessBusinessUnit().getID());
    }
    if (issuehistory.getForBusinessUnit() == null) {
      stmt.setNull(3, 2);
    } else {
      stmt.setLong(3, issuehistory.getForBusinessUnit().getID());
    }
    if (issuehistory.getUniqueItem() == null) {
      stmt.setNull(4, 2);
    } else {
      stmt.setLong(4, issuehistory.getUniqueItem().getID());
    }
    if (issuehistory.getReasonCode() == null) {
      stmt.setNull(5, 2);
    } else {
      stmt.setLong(5, issuehistory.getReasonCode().getID());
    }
    if (issuehistory.getCustomer() == null) {
      stmt.setNull(6, 2);
    } else {
      stmt.setLong(6, issuehistory.getCustomer().getID());
    }
    if (issuehistory.getWearerEmployment() == null) {
      stmt.setNull(7, 2);
    } else {
      stmt.setLong(7, issuehistory.getWearerEmployment().getID());
    }
    if (issuehistory.getDistributionPoint() == null) {
      stmt.setNull(8, 2);
    } else {
      stmt.setLong(8, issuehistory.getDistributionPoint().getID());
    }
    if (issuehistory.getProduct() == null) {
      stmt.setNull(9, 2);
    } else {
      stmt.setLong(9, issuehistory.getProduct().getID());
    }
    stmt.setTimestamp(10, issuehistory.getAssignDate());
    stmt.setDate(11, issuehistory.getInCircDate());
    stmt.setInt(12, issuehistory.getQuantity());
    stmt.setInt(13, issuehistory.getAssignYear());
    stmt.setInt(14, issuehistory.getAssignWeek());
    stmt.setInt(15, issuehistory.getAssignDay());
    stmt.setInt(16, issuehistory.getInCircYear());
    stmt.setInt(17, issuehistory.getInCircWeek());
    stmt.setInt(18, issuehistory.getInCircDay());
    stmt.setInt(19, issuehistory.getIssueStatus());
    // An invoice header id of 0 means not invoiced and is written as NULL, matching how the
    // readers map NULL back to 0.
    if (issuehistory.getInvoiceHeaderID() == 0L) {
      stmt.setNull(20, 2);
    } else {
      stmt.setLong(20, issuehistory.getInvoiceHeaderID());
    }
    stmt.setString(21, issuehistory.getWorkstationCode());
    stmt.setString(22, issuehistory.getCustomerOwned() ? "Y" : "N");
    stmt.setString(23, issuehistory.getCustomerRelated() ? "Y" : "N");
    if (issuehistory.getIssueGrade() == null) {
      stmt.setNull(24, 2);
    } else {
      stmt.setLong(24, issuehistory.getIssueGrade().getID());
    }
    if (issuehistory.getRequestedGrade() == null) {
      stmt.setNull(25, 2);
    } else {
      stmt.setLong(25, issuehistory.getRequestedGrade().getID());
    }
    // Written as given, without the -999 to NULL mapping that setLinesToInvoiced applies.
    stmt.setDouble(26, issuehistory.getPrepCharge());
    if (issuehistory.getCurrency() == null) {
      stmt.setNull(27, 2);
    } else {
      stmt.setLong(27, issuehistory.getCurrency().getID());
    }
    if (issuehistory.getInvoicedBusinessUnit() == null) {
      stmt.setNull(28, 2);
    } else {
      stmt.setLong(28, issuehistory.getInvoicedBusinessUnit().getID());
    }
    // User id and timestamp come from the caller and the clock, not from the object, so every
    // create or store restamps the row.
    stmt.setLong(29, sysUserID);
    stmt.setTimestamp(30, new Timestamp(System.currentTimeMillis()));
    
    stmt.setString(31, issuehistory.getPrimaryID());
    stmt.setDouble(32, issuehistory.getAmount());
    // The size definition must be set: it is read without a null check, and this column is never
    // written as NULL.
    stmt.setLong(33, issuehistory.getSizeDefinition().getID());
    if (issuehistory.getStockRoom() == null) {
      stmt.setNull(34, 2);
    } else {
      stmt.setLong(34, issuehistory.getStockRoom().getID());
    }
    if (issuehistory.getSubstituteProduct() == null) {
      stmt.setNull(35, 2);
    } else {
      stmt.setLong(35, issuehistory.getSubstituteProduct().getID());
    }
    if (issuehistory.getSubstituteSizeDefinition() == null) {
      stmt.setNull(36, 2);
    } else {
      stmt.setLong(36, issuehistory.getSubstituteSizeDefinition().getID());
    }
    if (issuehistory.getWorkOrder() == null) {
      stmt.setNull(37, 2);
    } else {
      stmt.setLong(37, issuehistory.getWorkOrder().getID());
    }
    stmt.setDate(38, issuehistory.getExportdate());
    

    if (issuehistory.getShipmentListLine() == null) {
      stmt.setNull(39, 2);
    } else {
      stmt.setLong(39, issuehistory.getShipmentListLine().getID());
    }
    if (issuehistory.getOriginalGrade() == null) {
      stmt.setNull(40, 2);
    } else {
      stmt.setLong(40, issuehistory.getOriginalGrade().getID());
    }
    if (issuehistory.getOriginalStockDefPerItem() == null) {
      stmt.setNull(41, 2);
    } else {
      stmt.setLong(41, issuehistory.getOriginalStockDefPerItem().getID());
    }
    if (issuehistory.getStockRoomLocation() == null) {
      stmt.setNull(42, 2);
    } else {
      stmt.setLong(42, issuehistory.getStockRoomLocation().getID());
    }
    if (issuehistory.getFromNonUniqueStock() == null) {
      // 12 is java.sql.Types.VARCHAR, used because this flag is stored as text.
      stmt.setNull(43, 12);
    } else {
      stmt.setString(43, issuehistory.getFromNonUniqueStock().booleanValue() ? "Y" : "N");
    }
    if (!createOperation) {
      // Only STORE has a 44th placeholder, the WHERE id, so it is bound only when storing.
      stmt.setLong(44, po.getID());
    }
    int rows = stmt.executeUpdate();
    // On create, a zero update count is not checked; only a store that finds no row throws.
    if ((!createOperation) && (rows == 0)) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }
  
  /**
   * Delegates to createOrStore in create mode and returns the generated id.
   */
  public long create(Connection conn, PreparedStatement stmt, IssueHistory po, long sysUserID)
    throws Exception
  {
    return createOrStore(conn, stmt, po, sysUserID, true);
  }
  
  /**
   * Delegates in store mode; the 0 that createOrStore returns is dropped.
   */
  public void store(Connection conn, PreparedStatement stmt, IssueHistory po, long sysUserID)
    throws Exception
  {
    createOrStore(conn, stmt, po, sysUserID, false);
  }
  
  /**
   * Maps a property name to a column expression qualified with the aliases ih, cust and
   * invoiceheader used by getCollection and getCollectionPerf. Any unlisted name throws
   * IllegalArgumentException. Example: "issueStatus" gives ih.ISSUESTATUS. "customer" and
   * "invoiceNumber" refer to joined tables, so they only resolve in queries that join cust and
   * invoiceheader under those aliases.
   */
  public String getDBColumnByProperty(String property)
  {
    if (property.equals("assignDate")) {
      return "ih.ASSIGNDATE";
    }
    if (property.equals("assignDay")) {
      return "ih.ASSIGNDAY";
    }
    if (property.equals("assignWeek")) {
      return "ih.ASSIGNWEEK";
    }
    if (property.equals("assignYear")) {
      return "ih.ASSIGNYEAR";
    }
    if (property.equals("currency")) {
      return "ih.CURRENCY_id";
    }
    

    if (property.equals("customer")) {
      return "cust.customer_id";
    }
    

    if (property.equals("customerOwned")) {
      return "ih.CUSTOMEROWNED";
    }
    if (property.equals("customerRelated")) {
      return "ih.CUSTOMERRELATED";
    }
    if (property.equals("distributionPoint")) {
      return "ih.DISTRIBUTIONPOINT_LINK_ID";
    }
    if (property.equals("forBusinessUnit")) {
      return "ih.FORBUSINESSUNIT_ID";
    }
    
    if (property.equals("inCircDate")) {
      return "ih.INCIRCDATE";
    }
    if (property.equals("inCircDay")) {
      return "ih.INCIRCDAY";
    }
    if (property.equals("inCircWeek")) {
      return "ih.INCIRCWEEK";
    }
    if (property.equals("inCircYear")) {
      return "ih.INCIRCYEAR";
    }
    if (property.equals("invoiceHeaderID")) {
      return "ih.INVOICEHEADER_ID";
    }
    if (property.equals("issueGrade")) {
      return "ih.ISSUEGRADE_id";
    }
    if (property.equals("issueStatus")) {
      return "ih.ISSUESTATUS";
    }
    if (property.equals("invoiceNumber")) {
      return "invoiceheader.invoicenumber";
    }
    if (property.equals("invoicedBusinessUnit")) {
      return "ih.INVOICEBUSINESSUNIT_ID";
    }
    if (property.equals("workorder_id")) {
      return "ih.WORKORDER_ID";
    }
    if (property.equals("shipmentlistline_id")) {
      return "ih.SHIPMENTLISTLINE_ID";
    }
    throw new IllegalArgumentException("Wrong property : " + property);
  }
  
  /**
   * Sets the in-circulation date and its derived year, week and day on the issue rows of one
   * unique item, stamping user and time from the transaction. Only rows with no in-circulation
   * date change: nvl maps NULL to a fixed date, and a row is updated only when the result equals
   * that same date. Matching no row is a valid outcome and raises nothing.
   */
  public void updateInCirculationDate(Transaction trans, long uniqueItemID, Date inCircDate)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try
    {
      String sqlStatement = "update ISSUEHISTORY set INCIRCDATE = ?, INCIRCYEAR = ?, INCIRCWEEK = ?, INCIRCDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? and nvl(INCIRCDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')";
      

      stmt = con.prepareStatement(sqlStatement);
      
      // The Calendar round trip hands ABSUtil a java.util.Date for the same instant; year and week
      // are both derived from it, so they stay consistent with each other.
      Calendar cal = Calendar.getInstance();
      cal.setTime(inCircDate);
      stmt.setDate(1, inCircDate);
      // The year comes from getYearNumberOfWeek rather than the plain calendar year, so it is
      // stored alongside the week number it belongs to.
      stmt.setInt(2, ABSUtil.getYearNumberOfWeek(cal.getTime()));
      stmt.setInt(3, ABSUtil.getWeekNumber(cal.getTime()));
      stmt.setInt(4, ABSUtil.getABSDayOfWeek(inCircDate));
      
      stmt.setLong(5, trans.getSysUserID());
      stmt.setTimestamp(6, timestamp);
      stmt.setLong(7, uniqueItemID);
      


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
   * Shorthand for the full version with no activity filter, comparing the assign date.
   */
  public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate)
    throws ServerArchipelException
  {
    return getLinesToInvoice(trans, invoiceBU, customer, startDate, endDate, null, false);
  }
  
  /**
   * Selects uninvoiced issue rows of one customer dated from startDate to endDate inclusive, with
   * time of day ignored. An optional invoicing unit and product-group activities narrow the
   * result. exportProteus switches the compared date from the assign date to the in-circulation
   * date. Rows are locked for the rest of the transaction, by FOR UPDATE on Oracle and table lock
   * hints otherwise, so a later setLinesToInvoiced works on the same set.
   */
  public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, ArrayList customerActivities, boolean exportProteus)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList al = null;
    
    // A null activity list and an empty one both mean no activity filter.
    boolean isInvoicedPerActivity = (customerActivities != null) && (customerActivities.size() > 0);
    try
    {
      // Placeholders appear in this order: the optional invoicing unit, customer, start date, end
      // date, then one per activity from addMarksInSQLStatement. The binds below must follow the
      // same order.
      String sqlStatement = new StringBuilder().append("select IH.ISSUEHISTORY_ID, IH.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, IH.ISSUESTATUS, IH.PRODUCT_LINK_ID, IH.REASONCODE_ID, RC.ALLOWPREPCHARGES, IH.QUANTITY, IH.ASSIGNDATE, IH.PROCESSBUSINESSUNIT_ID, ih.incircdate from ISSUEHISTORY IH ").append(isOracleServer() ? "" : " with (holdlock,rowlock) ").append(", DISTRIBUTIONPOINT DIP, REASONCODE RC ").append(isInvoicedPerActivity ? ", PRODUCT PR, PRODUCTGROUP PRG " : "").append("where ").append(invoiceBU != null ? " IH.INVOICEBUSINESSUNIT_ID = ? and " : "").append("IH.CUSTOMER_LINK_ID = ? and ").append(isOracleServer() ? new StringBuilder().append("TRUNC(( ").append(!exportProteus ? "IH.ASSIGNDATE" : "ih.incircdate ").append(")) >= ? and ").append("TRUNC(( ").append(!exportProteus ? "IH.ASSIGNDATE" : "ih.incircdate ").append(")) <= ? and ").toString() : new StringBuilder().append(" CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,( ").append(!exportProteus ? "IH.ASSIGNDATE" : "ih.incircdate").append(")))) >= ? AND ").append(" CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,( ").append(!exportProteus ? "IH.ASSIGNDATE" : "ih.incircdate").append(")))) <= ? AND ").toString()).append("nvl(IH.INVOICEHEADER_ID, 0) = 0 and ").append("IH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and ").append("IH.REASONCODE_ID = RC.REASONCODE_ID ").append(isInvoicedPerActivity ? " and IH.PRODUCT_LINK_ID = PR.PRODUCT_ID and PR.PRODUCTGROUP_ID = PRG.PRODUCTGROUP_ID and  PRG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) : " ").append("order by IH.PROCESSBUSINESSUNIT_ID ").append(isOracleServer() ? " for update of IH.ISSUEHISTORY_ID " : "").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      // Example: with invoiceBU null and two activities, customer binds to 1, start to 2, end to 3
      // and the activities to 4 and 5; with invoiceBU set, every index shifts up by one.
      int index = 1;
      if (invoiceBU != null) {
        stmt.setLong(index++, invoiceBU.getID());
      }
      stmt.setLong(index++, customer.getID());
      stmt.setDate(index++, startDate);
      stmt.setDate(index++, endDate);
      if (isInvoicedPerActivity)
      {
        Iterator activityIterator = customerActivities.iterator();
        while (activityIterator.hasNext()) {
          // Each element must be a CustomerActivities; its activity's id fills one IN placeholder.
          stmt.setLong(index++, ((CustomerActivities)activityIterator.next()).getActivity().getID());
        }
      }
      rs = stmt.executeQuery();
      IssueHistory ih;
      // Each row is added to the list by the for statement's update clause, after the body has
      // filled it.
      for (al = new ArrayList(rs.getFetchSize()); rs.next(); al.add(ih))
      {
        ih = new IssueHistory(rs.getLong(1));
        // The invoicing unit passed in is set as is, even when null, since the query does not read
        // it back.
        ih.setInvoicedBusinessUnit(invoiceBU);
        ih.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
        // The cost center comes from the distribution point inner join, so rows without a matching
        // distribution point are not returned.
        ih.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(3)));
        ih.setIssueStatus(rs.getInt(4));
        ih.setProduct(new Product(rs.getLong(5)));
        ih.setReasonCode(new ReasonCode(rs.getLong(6)));
        ih.getReasonCode().setAllowPrepCharges("Y".equals(rs.getString(7)));
        ih.setQuantity(rs.getInt(8));
        ih.setAssignDate(rs.getTimestamp(9));
        ih.setProcessBusinessUnit(new BusinessUnit(rs.getLong(10)));
        ih.setInCircDate(rs.getDate(11));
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
  
  /**
   * Selects every uninvoiced row of the customer and invoicing unit dated on or before endDate,
   * ordered by wearer employment and then process unit. The rows are locked like the ranged
   * version. invoiceBU is required, since its id is bound without a null check.
   */
  public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList al = null;
    try
    {
      // On the non-Oracle side the date is converted to text with style 101 and back, which drops
      // the time of day as TRUNC does on Oracle.
      String sqlStatement = new StringBuilder().append("select IH.ISSUEHISTORY_ID, IH.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, IH.ISSUESTATUS, IH.PRODUCT_LINK_ID, IH.REASONCODE_ID, RC.ALLOWPREPCHARGES, IH.QUANTITY, IH.ASSIGNDATE, IH.WEAREREMPLOYMENT_LINK_ID, IH.PROCESSBUSINESSUNIT_ID from ISSUEHISTORY IH ").append(isOracleServer() ? "" : " with (holdlock,rowlock) ").append(", DISTRIBUTIONPOINT DIP, REASONCODE RC ").append("where IH.INVOICEBUSINESSUNIT_ID = ? and ").append("IH.CUSTOMER_LINK_ID = ? and ").append(isOracleServer() ? "TRUNC(IH.ASSIGNDATE) <= ? and " : "cast(convert(char,IH.ASSIGNDATE,101) as datetime) <= ? and ").append("nvl(IH.INVOICEHEADER_ID, 0) = 0 and ").append("IH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and ").append("IH.REASONCODE_ID = RC.REASONCODE_ID ").append("order by IH.WEAREREMPLOYMENT_LINK_ID, IH.PROCESSBUSINESSUNIT_ID ").append(isOracleServer() ? "for update of IH.ISSUEHISTORY_ID " : "").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceBU.getID());
      stmt.setLong(2, customer.getID());
      stmt.setDate(3, endDate);
      
      rs = stmt.executeQuery();
      IssueHistory ih;
      for (al = new ArrayList(rs.getFetchSize()); rs.next(); al.add(ih))
      {
        ih = new IssueHistory(rs.getLong(1));
        ih.setInvoicedBusinessUnit(invoiceBU);
        ih.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
        ih.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(3)));
        ih.setIssueStatus(rs.getInt(4));
        ih.setProduct(new Product(rs.getLong(5)));
        ih.setReasonCode(new ReasonCode(rs.getLong(6)));
        ih.getReasonCode().setAllowPrepCharges("Y".equals(rs.getString(7)));
        ih.setQuantity(rs.getInt(8));
        ih.setAssignDate(rs.getTimestamp(9));
        long id = rs.getLong(10);
        // Only the wearer employment is checked for NULL; the other ids are wrapped directly, so a
        // NULL among them becomes id 0.
        ih.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
        ih.setProcessBusinessUnit(new BusinessUnit(rs.getLong(11)));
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
  
  /**
   * Marks each given line as invoiced under invoiceHeader, writing the header id, its currency,
   * and the line's prep charge, amount and issue status. All lines share one user and timestamp. A
   * null or empty list returns before any statement is prepared. Update counts are not checked, so
   * an id with no row passes without error.
   */
  public void setLinesToInvoiced(Transaction trans, ArrayList issueLines, InvoiceHeader invoiceHeader)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    // The clock is read once, so all lines in one call carry the same timestamp.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try
    {
      if ((issueLines == null) || (issueLines.size() == 0)) {
        return;
      }
      String sqlStatement = "update ISSUEHISTORY set INVOICEHEADER_ID = ?, CURRENCY_ID = ?, PREPCHARGE = ?, AMOUNT = ?, ISSUESTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ISSUEHISTORY_ID = ? ";
      

      stmt = con.prepareStatement(sqlStatement);
      
      Iterator it = issueLines.iterator();
      while (it.hasNext())
      {
        IssueHistory ih = (IssueHistory)it.next();
        stmt.setLong(1, invoiceHeader.getID());
        // The invoice header must carry a currency, which is read without a null check on every
        // line.
        stmt.setLong(2, invoiceHeader.getCurrency().getID());
        

        // The -999 marker from getCollection means no prep charge and is written as NULL: -999.0
        // stores NULL, while 0.0 stores 0.
        if (ih.getPrepCharge() == -999.0D) {
          stmt.setNull(3, 2);
        } else {
          stmt.setDouble(3, ih.getPrepCharge());
        }
        stmt.setDouble(4, ih.getAmount());
        stmt.setInt(5, ih.getIssueStatus());
        stmt.setLong(6, trans.getSysUserID());
        stmt.setTimestamp(7, timestamp);
        stmt.setLong(8, ih.getID());
        
        // One update runs per line on the same prepared statement; only the parameters change
        // between executions.
        stmt.executeUpdate();
      }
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
   * Returns the latest assign date of stock issues matching the reservation's stock definition and
   * grade. Matching rows have no unique item and the same stock room, product, size, issue grade
   * and ownership flags. A customer on the stock definition restricts rows to that customer;
   * without one, only rows with no customer match. MAX always yields one row, so the result is
   * null when nothing matches.
   */
  public Date getMaxAssignDate(Transaction trans, StockReservationPerGrade srpg)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    try
    {
      // nvl treats NULL and 0 alike, so rows with either value count as having no customer or no
      // unique item.
      String sqlStatement = new StringBuilder().append("select max(IH.ASSIGNDATE) from ISSUEHISTORY IH where ").append(srpg.getStockDefinitionPerItem().getCustomer() != null ? "IH.CUSTOMER_LINK_ID = ? and " : " nvl(IH.CUSTOMER_LINK_ID, 0) = 0 and ").append("nvl(IH.UNIQUEITEM_LINK_ID, 0) = 0 and ").append("IH.CUSTOMEROWNED = ? and IH.CUSTOMERRELATED = ? and ").append("IH.STOCKROOM_ID = ? and IH.PRODUCT_LINK_ID = ? and IH.SIZEDEFINITION_LINK_ID = ? AND ").append("IH.ISSUEGRADE_ID = ? ").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      if (srpg.getStockDefinitionPerItem().getCustomer() != null) {
        stmt.setLong(index++, srpg.getStockDefinitionPerItem().getCustomer().getID());
      }
      stmt.setString(index++, srpg.getStockDefinitionPerItem().isCustomerOwned() ? "Y" : "N");
      // customerRelated is derived rather than read: it is "Y" exactly when the stock definition
      // has a customer, matching the customer filter chosen above.
      stmt.setString(index++, srpg.getStockDefinitionPerItem().getCustomer() != null ? "Y" : "N");
      stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
      stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
      stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
      stmt.setLong(index++, srpg.getQualityGrade().getID());
      
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return null;
      }
      return rs.getDate(1);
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
   * Collects the issue rows on all lines of one shipment list that carry both an original stock
   * definition and a requested grade, with the unique item's related customer. Rows whose
   * uniqueitem_link_id has no matching uniqueitem row are left out by the inner join. The list is
   * created before the query, so an empty list rather than null comes back when nothing matches.
   */
  public ArrayList<IssueHistory> getAllForCloseShipment(Transaction trans, long shipmentListId)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList<IssueHistory> issueList = new ArrayList();
    try
    {
      String sqlStatement = "SELECT ih.issuehistory_id, ih.uniqueitem_link_id, ui.relatedcustomer_id \n       , ih.originalstockdefperitem_id, ih.originalgrade_id \n       , ih.stockroomlocation_id, ih.reasoncode_id, ih.product_link_id, ih.sizedefinition_link_id \n       , ih.customerowned, ih.customerrelated, ih.issuegrade_id, ih.quantity \n       , ih.fromnonuniquestock \nFROM shipmentlist sl, shipmentlistline sll, issuehistory ih, uniqueitem ui \nWHERE sl.shipmentlist_id = ? \n      AND sll.shipmentlist_id = sl.shipmentlist_id \n      AND ih.shipmentlistline_id = sll.shipmentlistline_id \n      AND ih.uniqueitem_link_id = ui.uniqueitem_id \n      AND ih.originalstockdefperitem_id IS NOT NULL \n      AND ih.requestedgrade_id IS NOT NULL ";
      

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      
      stmt.setLong(idx++, shipmentListId);
      
      rs = stmt.executeQuery();
      IssueHistory ih = null;
      while (rs.next())
      {
        // The column index is reset for each row, so reads follow the select list order from
        // column 1.
        idx = 1;
        ih = new IssueHistory(rs.getLong(idx++));
        ih.setUniqueItem(new UniqueItemNonPool(rs.getLong(idx++)));
        long id = rs.getLong(idx++);
        if (rs.wasNull()) {
          ih.getUniqueItem().setRelatedCustomer(null);
        } else {
          ih.getUniqueItem().setRelatedCustomer(new Customer(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
          ih.setOriginalStockDefPerItem(null);
        } else {
          ih.setOriginalStockDefPerItem(new StockDefinitionPerItem(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
          ih.setOriginalGrade(null);
        } else {
          ih.setOriginalGrade(new QualityGrade(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
          ih.setStockRoomLocation(null);
        } else {
          ih.setStockRoomLocation(new StockRoomLocation(id));
        }
        ih.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        ih.setProduct(new Product(rs.getLong(idx++)));
        ih.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        ih.setCustomerOwned("Y".equals(rs.getString(idx++)));
        ih.setCustomerRelated("Y".equals(rs.getString(idx++)));
        // Issue grade, reason code, product and size are wrapped without NULL checks, so a NULL
        // column gives an object with id 0.
        ih.setIssueGrade(new QualityGrade(rs.getLong(idx++)));
        ih.setQuantity(rs.getInt(idx++));
        // A NULL flag reads as false here, whereas loadInfo keeps it null.
        ih.setFromNonUniqueStock("Y".equals(rs.getString(idx++)));
        
        issueList.add(ih);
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
    return issueList;
  }
  
  /**
   * Lists invoice lines with a nonzero prep charge from the v_issuehistory view in the given
   * language. It covers one invoice header, or, when parentHeaderID is positive, every header
   * whose parent is that id. Each line gets its invoice header details attached.
   */
  public ArrayList getLinesStralforsExport_IssueHistory(Transaction trans, long invoiceHeaderID, long parentHeaderID, Language language)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList issueList = new ArrayList();
    InvoiceHeader ih = null;
    try
    {
      // parentHeaderID of 0 or less selects invoiceHeaderID directly; a positive value matches all
      // child headers through the subquery.
      String sqlStatement = new StringBuilder().append("select i.productcode,i.productdesc, i.sizedefinitionCode, i.sizedefinitionDesc, i.quantity, i.prepcharge\n      ,i.year, i.week, i.departmentnumber, i.departmentdesc, i.wearernumber, i.wearername, i.invoiceheader_id \n from v_issuehistory i\nwhere \n").append(parentHeaderID > 0L ? " i.invoiceheader_id in (select distinct h.invoiceheader_id from invoiceheader h where h.parentinvoiceheader_id = ?) \n" : " i.invoiceheader_id  = ? ").append("\t\t\tand i.prepcharge <> 0\n").append("\t\t\tand i.language_id = ?\n").append("order by i.invoiceheader_id").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (parentHeaderID > 0L) {
        stmt.setLong(idx++, parentHeaderID);
      } else {
        stmt.setLong(idx++, invoiceHeaderID);
      }
      stmt.setLong(idx++, language.getID());
      
      // Starts at -1 so that the first row's header is looked up.
      long prevInvoiceHeader_id = -1L;
      VIssueHistory issueHis = null;
      rs = stmt.executeQuery();
      while (rs.next())
      {
        idx = 1;
        issueHis = new VIssueHistory();
        issueHis.setProductCode(rs.getString(idx++));
        issueHis.setProductDesc(rs.getString(idx++));
        issueHis.setSizeDefinitionCode(rs.getString(idx++));
        issueHis.setSizeDefinitionDesc(rs.getString(idx++));
        issueHis.setQuantity(rs.getInt(idx++));
        issueHis.setPrepCharge(rs.getDouble(idx++));
        issueHis.setYear(rs.getInt(idx++));
        issueHis.setWeek(rs.getInt(idx++));
        issueHis.setDepartmentNumber(rs.getLong(idx++));
        issueHis.setDepartmentDesc(rs.getString(idx++));
        issueHis.setWearerNumber(rs.getLong(idx++));
        issueHis.setWearerName(rs.getString(idx++));
        long invoiceHeader_id = rs.getLong(idx++);
        // The ORDER BY on invoiceheader_id keeps rows of one header together, so each header is
        // fetched once per group and reused. Header ids 7, 7, 9 cause two lookups, and both lines
        // of header 7 share one InvoiceHeader object.
        if (prevInvoiceHeader_id != invoiceHeader_id) {
          ih = this.pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(trans, invoiceHeader_id, language);
        }
        issueHis.setInvoiceHeader(ih);
        
        prevInvoiceHeader_id = invoiceHeader_id;
        issueList.add(issueHis);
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
    return issueList;
  }
  
  /**
   * Returns only id, product, size and requested grade for the rows matching the criteria, leaving
   * a link unset when its column is NULL.
   */
  public ArrayList<IssueHistory> getCollectionMinimalInfo(Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList al = null;
    try
    {
      // WHERE 0 = 0 lets the criteria text always be appended with a leading AND.
      String sqlStatement = "SELECT IH.ISSUEHISTORY_ID,\n       IH.PRODUCT_LINK_ID,\n       IH.SIZEDEFINITION_LINK_ID,\n       IH.REQUESTEDGRADE_ID\n  FROM ISSUEHISTORY IH\n WHERE 0 = 0 ";
      

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      
      al = new ArrayList();
      while (rs.next())
      {
        int idx = 1;
        
        IssueHistory issuehistory = new IssueHistory(rs.getLong(idx++));
        
        long id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          issuehistory.setProduct(new Product(id));
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          issuehistory.setSizeDefinition(new SizeDefinition(id));
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          issuehistory.setRequestedGrade(new QualityGrade(id));
        }
        al.add(issuehistory);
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
  
  /**
   * Returns the issue rows on shipment list lines chosen by shipment list and work order pairs.
   * Each row carries codes and current-language descriptions for product, size, requested grade
   * and reason code, plus unique item ids, transport unit, work order number and wearer. Returns
   * null rather than an empty list when no pairs are given.
   */
  public ArrayList<IssueHistory> getItemsOnShipmentList(Transaction trans, ArrayList<DTONumber> sllIds)
    throws ServerArchipelException
  {
    if ((sllIds == null) || (sllIds.size() == 0)) {
      return null;
    }
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList<IssueHistory> al = null;
    try
    {
      // The pair is matched as text: the subquery concatenates shipment list id and work order id,
      // and each placeholder receives the same concatenation built in Java. Product, size, reason
      // code and quality grade are inner joins, so rows missing any of them are left out.
      String sqlStatement = new StringBuilder().append("SELECT IH.ISSUEHISTORY_ID,\n       IH.PRODUCT_LINK_ID,\n       P.CODE PRODCODE,\n").append(getCFsDescriptionSubSelect("IH.PRODUCT_LINK_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))).append(",\n").append(getCFsLongDescriptionSubSelect("IH.PRODUCT_LINK_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))).append(",\n").append("       IH.SIZEDEFINITION_LINK_ID,\n").append("       SZ.CODE SZCODE,\n").append(getCFsDescriptionSubSelect("IH.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))).append(",\n").append("       IH.REQUESTEDGRADE_ID,\n").append("       QG.CODE QUALITYG,\n").append(getCFsDescriptionSubSelect("IH.REQUESTEDGRADE_ID", "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID()))).append(",\n").append("       IH.REASONCODE_ID,\n").append("       RC.CODE REASCODE,\n").append(getCFsDescriptionSubSelect("IH.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID()))).append(",\n").append("       IH.UNIQUEITEM_LINK_ID,\n").append("       (SELECT UI.PRIMARYID FROM UNIQUEITEM UI WHERE IH.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID),\n").append("       (SELECT SI.SECONDARYID FROM SECONDARYUNIQUEITEM SI WHERE IH.UNIQUEITEM_LINK_ID = SI.UNIQUEITEM_ID),\n").append("       IH.SHIPMENTLISTLINE_ID,\n").append("       (SELECT SLL.TRANSPORTUNITNUMBER FROM SHIPMENTLISTLINE SLL WHERE IH.SHIPMENTLISTLINE_ID = SLL.SHIPMENTLISTLINE_ID),\n").append("       IH.WORKORDER_ID,\n").append("       (SELECT WO.WORKORDERNUMBER FROM WORKORDER WO WHERE WO.WORKORDER_ID = IH.WORKORDER_ID),\n").append("       IH.WEAREREMPLOYMENT_LINK_ID,\n").append("       W.WEARER_ID,\n").append("       W.WEARERNUMBER,\n").append("       W.FULLNAME,\n").append("       IH.INCIRCDATE,\n").append("       IH.ASSIGNDATE\n").append("  FROM ISSUEHISTORY IH\n").append("    LEFT OUTER JOIN WEAREREMPLOYMENT WE\n").append("      ON IH.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n").append("    LEFT OUTER JOIN WEARER W\n").append("      ON WE.WEARER_ID = W.WEARER_ID\n").append("    JOIN PRODUCT P\n").append("      ON IH.PRODUCT_LINK_ID = P.PRODUCT_ID\n").append("    JOIN SIZEDEFINITION SZ\n").append("      ON IH.SIZEDEFINITION_LINK_ID = SZ.SIZEDEFINITION_ID\n").append("    JOIN REASONCODE RC\n").append("      ON IH.REASONCODE_ID = RC.REASONCODE_ID\n").append("    JOIN QUALITYGRADE QG\n").append("      ON IH.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\n").append(" WHERE 0 = 0\n").append("   AND IH.SHIPMENTLISTLINE_ID IN ( ").append("select sll_1.shipmentlistline_id\n").append("          from shipmentlistline SLL_1, shipmentlist SL, workorderline wol\n").append("         where sll_1.shipmentlist_id = sl.shipmentlist_id\n").append("           and sll_1.workorderline_id = wol.workorderline_id\n").append("           and to_char(sl.shipmentlist_id || wol.workorder_id ) in ( ").append(getParams(sllIds.size())).append(")").append(") ").toString();
      

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      
      // each key is the shipment list id followed by the work order id
      Iterator sllIterator = sllIds.iterator();
      while (sllIterator.hasNext())
      {
        DTONumber dto = (DTONumber)sllIterator.next();
        // Example: a DTONumber with id 12 and number 345 binds "12345", matching shipment list 12
        // with work order 345.
        stmt.setString(index++, dto.getID() + "" + dto.getNumber());
      }
      rs = stmt.executeQuery();
      
      al = new ArrayList();
      while (rs.next())
      {
        // Column layout: 1 id; 2 to 5 product; 6 to 8 size; 9 to 11 grade; 12 to 14 reason code;
        // 15 to 17 unique item with primary and secondary id; 18 and 19 shipment list line; 20 and
        // 21 work order; 22 to 25 wearer employment and wearer; 26 and 27 dates.
        int idx = 1;
        
        IssueHistory issuehistory = new IssueHistory(rs.getLong(idx++));
        
        long id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setProduct(new Product(id));
          issuehistory.getProduct().setCode(rs.getString(idx++));
          issuehistory.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
          
          issuehistory.getProduct().addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        else
        {
          // Skipping the dependent columns keeps idx aligned with the select list when a link is
          // NULL: here the code and both descriptions, so idx jumps from 3 to 6.
          idx += 3;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setSizeDefinition(new SizeDefinition(id));
          issuehistory.getSizeDefinition().setCode(rs.getString(idx++));
          issuehistory.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        else
        {
          idx += 2;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setRequestedGrade(new QualityGrade(id));
          issuehistory.getRequestedGrade().setCode(rs.getString(idx++));
          issuehistory.getRequestedGrade().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        else
        {
          idx += 2;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setReasonCode(new ReasonCode(id));
          issuehistory.getReasonCode().setCode(rs.getString(idx++));
          issuehistory.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        else
        {
          idx += 2;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          // The item is always built as UniqueItemNonPool; its primary and secondary ids come from
          // scalar subqueries that yield NULL when no row matches.
          issuehistory.setUniqueItem(new UniqueItemNonPool(id));
          issuehistory.getUniqueItem().setPrimaryID(rs.getString(idx++));
          issuehistory.getUniqueItem().setSecondaryID(rs.getString(idx++));
        }
        else
        {
          idx += 2;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setShipmentListLine(new ShipmentListLine(id));
          issuehistory.getShipmentListLine().setTransportUnitNumber(rs.getInt(idx++));
        }
        else
        {
          idx++;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setWorkOrder(new WorkOrder(id));
          issuehistory.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
        }
        else
        {
          idx++;
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          issuehistory.setWearerEmployment(new WearerEmployment(id));
          issuehistory.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
          issuehistory.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
          issuehistory.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
        }
        else
        {
          // Skips wearer id, number and full name so the two dates are still read from columns 26
          // and 27.
          idx += 3;
        }
        issuehistory.setInCircDate(rs.getDate(idx++));
        issuehistory.setAssignDate(rs.getTimestamp(idx++));
        
        al.add(issuehistory);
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
  
  /**
   * Returns the issue rows of one work order that are not yet on a shipment list line, with
   * product and size only. Each row's unique item must be a non-pool item of the work order's
   * wearer employment, be in one of two statuses and have an original grade. Unless the
   * USEWORKORDERPICKING setting is on, rows also need an original stock definition. Rows are
   * ordered by product, then size.
   */
  public ArrayList<IssueHistory> getItemsForWOShipmentList(Transaction trans, long woId)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList<IssueHistory> al = null;
    
    boolean useWOPicking = AppServer.getBooleanSettingValue("USEWORKORDERPICKING");
    try
    {
      String sqlStatement = "select ih.issuehistory_id,\n       ih.product_link_id,\n       ih.sizedefinition_link_id\n  from issuehistory ih, \n       workorder wo, \n       uniqueitem ui, \n       uniqueitemnonpool unp\n where ih.workorder_id = wo.workorder_id\n   and wo.workorder_id = ?\n   and ih.shipmentlistline_id is null\n   and ih.uniqueitem_link_id = ui.uniqueitem_id\n   and ui.uniqueitem_id = unp.uniqueitem_id\n   and unp.weareremployment_id = wo.weareremployment_link_id\n   and ui.status_id in (?, ?)\n   and ih.originalgrade_id is not null\n" + (useWOPicking ? "" : " and ih.originalstockdefperitem_id is not null\n") + " order by ih.product_link_id, ih.sizedefinition_link_id ";
      

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woId);
      // The two statuses are resolved from their codes through AppServer for the session locale
      // and bound as ids.
      stmt.setLong(2, AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale()));
      stmt.setLong(3, AppServer.getInstance().getStatusID("UI", "30", getSession().getLocale()));
      rs = stmt.executeQuery();
      
      al = new ArrayList();
      while (rs.next())
      {
        int idx = 1;
        
        IssueHistory issuehistory = new IssueHistory(rs.getLong(idx++));
        
        long id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          issuehistory.setProduct(new Product(id));
        }
        id = rs.getLong(idx++);
        if (!rs.wasNull()) {
          issuehistory.setSizeDefinition(new SizeDefinition(id));
        }
        al.add(issuehistory);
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
  
  /**
   * Lists the items issued for one work order by combining unique items and ragged items in one
   * UNION, which also drops duplicate rows. Each row gives the issue id, item id and primary id,
   * issue primary id, product id, code and description, and size id and code.
   */
  public ArrayList<IssueHistory> getIssuedItemsForWorkOrder(Transaction trans, long workOrderID)
    throws ServerArchipelException
  {
    // The statement has four placeholders, because each branch's description subselect takes the
    // language id ahead of its workorder_id; the binds therefore alternate language and work
    // order.
    String sqlStatement = new StringBuilder().append("select 'UNIQUEITEM',       ih.issuehistory_id,       ih.uniqueitem_link_id,       ui.primaryid,       ih.primaryid,       ih.product_link_id,       p.code,").append(PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product")).append(", ").append("       ih.sizedefinition_link_id,").append("       sd.code ").append("  from issuehistory ih ").append("  join uniqueitem ui ").append("    on ih.uniqueitem_link_id = ui.uniqueitem_id ").append("  join product p ").append("    on ih.product_link_id = p.product_id ").append("  join sizedefinition sd ").append("    on ih.sizedefinition_link_id = sd.sizedefinition_id ").append(" where ih.workorder_id = ? ").append(" UNION ").append("select 'RAGGEDITEM',").append("       ih.issuehistory_id,").append("       ri.raggeditem_id,").append("       ri.primaryid,").append("       ih.primaryid,").append("       ih.product_link_id,").append("       p.code,").append(PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product")).append(", ").append("       ih.sizedefinition_link_id,").append("       sd.code ").append("  from issuehistory ih ").append("  join uniqueitem_link ui ").append("    on ih.uniqueitem_link_id = ui.uniqueitem_link_id ").append("  join raggeditem ri ").append("    on ui.raggeditem_id = ri.raggeditem_id ").append("  join product p ").append("    on ih.product_link_id = p.product_id ").append("  join sizedefinition sd ").append("    on ih.sizedefinition_link_id = sd.sizedefinition_id ").append(" where ih.workorder_id = ?").toString();
    

    Connection con = trans.getConnection();
    
    PreparedStatement stmt = null;
    
    ResultSet rs = null;
    
    ArrayList<IssueHistory> result = new ArrayList();
    try
    {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, workOrderID);
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, workOrderID);
      rs = stmt.executeQuery();
      
      int i = 1;
      while (rs.next())
      {
        i = 1;
        // The first column only tags the branch and is discarded, so ragged items are also built
        // as UniqueItemNonPool, holding the ragged item's id.
        rs.getString(i++);
        IssueHistory ih = new IssueHistory(rs.getLong(i++));
        long id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          ih.setUniqueItem(new UniqueItemNonPool(id));
          ih.getUniqueItem().setPrimaryID(rs.getString(i++));
        }
        else
        {
          // Skips the item's primary id so the issue primary id is still read from column 5.
          i++;
        }
        ih.setPrimaryID(rs.getString(i++));
        ih.setProduct(new Product(rs.getLong(i++)));
        ih.getProduct().setCode(rs.getString(i++));
        String description = rs.getString(i++);
        // The description is added only when the subselect found one.
        if (!rs.wasNull()) {
          ih.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
        }
        ih.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
        ih.getSizeDefinition().setCode(rs.getString(i++));
        result.add(ih);
      }
    }
    catch (SQLException e)
    {
      // Only SQLException is caught here; other exceptions propagate to the caller.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
}
