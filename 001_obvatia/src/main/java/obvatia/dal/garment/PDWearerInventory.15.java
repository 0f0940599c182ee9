package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory
extends PDPOChild<WearerInventory>
implements IPDWearerInventory
{
  //-----------------------------------------------------------------------------
  public int countWearerInventoryWithCircInventory(Transaction trans,long wearerEmploymentID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    int wearerInventoryCount = -1;

    try
    /*****/ {

          // This counts the inventories of one employment that still hold circulating or
          // free-of-charge pieces.
          sqlStatement = "select count(*) "
                        +"from wearerinventory wi "
                        +"where wi.weareremployment_id = ? "
                        +"and (circinventory > 0 or freeofchargeqty > 0) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerEmploymentID);
      rs = stmt.executeQuery();
      // A count query always returns a row. The 0 fallback and the 0 set in the catch block mean
      // an error reads the same as "no inventory".
      if (rs.next())
        wearerInventoryCount = rs.getInt(1);
      else
        wearerInventoryCount = 0;

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
            wearerInventoryCount = 0;
    }

    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return wearerInventoryCount;
  }


  //-----------------------------------------------------------------------------
  public void updateInventoriesForGDWearer(Transaction trans,long wearerID,Date newDateActive,Date newDateInactive,Date oldDateActive,Date oldDateInactive) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    /*****/ {

      // All employments of the wearer are covered by the subquery. Only rows whose current
      // dateactive or dateinactive equals the old values are moved to the new dates, so rows with
      // other dates keep them.
      sqlStatement = "update wearerinventory "
                    +"set dateactive = ?, "
                    +"    dateinactive = ?, "
                    +"    systemuser_id = ?, "
                    +"    timestamp = ? "
                    +"where weareremployment_id in (select distinct weareremployment_id "
                    +"from                                weareremployment "
                    +"where wearer_id = ?) "
                    +"      and (dateactive = ? or dateinactive = ?) ";

      stmt = con.prepareStatement(sqlStatement);
      // One timestamp is taken per call, so every updated row carries the same value.
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      stmt.setDate(1,newDateActive);
      stmt.setDate(2,newDateInactive);
      stmt.setLong(3,trans.getSysUserID());
      stmt.setTimestamp(4,timestamp);
      stmt.setLong(5,wearerID);
      stmt.setDate(6,oldDateActive);
      stmt.setDate(7,oldDateInactive);
      stmt.executeUpdate();

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(stmt);
    } // end finally()

    return;
  }


  //-----------------------------------------------------------------------------
  public boolean hasWearerInventorySubstitutes(Transaction trans,long wearerInventoryID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean hasSubstitutes = false;
    int count = 0;

    try
    /*****/ {

      // Substitutes are counted across both unique items, linked through uniqueitemnonpool, and
      // non-unique items. The two counts are added together.
      sqlStatement = "select count(a.uniqueitem_id) "
                    +"from uniqueitem a, uniqueitemnonpool b "
                    +"where a.uniqueitem_id = b.uniqueitem_id "
                    +"and b.wearerinventory_id = ? "
                    +"and a.substituteforproduct_id is not null ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next())
        count = rs.getInt(1);

      // The first result set and statement are closed before the variables are reused, because
      // finally closes only the last pair.
      rs.close();stmt.close();

      sqlStatement = "select count(a.nonuniqueitem_id) "
                    +"from nonuniqueitem a "
                    +"where a.wearerinventory_id = ? "
                    +"and a.substituteforproduct_id is not null ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next())
        count += rs.getInt(1);

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    // If either query fails, count keeps what was summed before the failure. The result may then
    // be false even though substitutes exist.
    if (count > 0)
      hasSubstitutes = true;
    else
      hasSubstitutes = false;

    return hasSubstitutes;
  }


  //-----------------------------------------------------------------------------
  public ArrayList getAllWInvForRagAfterGracePeriod(Transaction trans,Date lossChargeDateTill,long plantID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    int i = 1;
    ArrayList al = null;

    try
    /*****/ {

      // This selects inventories whose loss-charge date is before the given date and that still
      // have circulating pieces. The plant matches either through the customer's default business
      // unit or through a customer activity whose product group covers the inventory's product.
      // The plant id is bound twice, once for each branch.
      sqlStatement =
        "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID, WEMP.WEARER_ID, W.WEARERNUMBER, W.CUSTOMER_ID, C.CUSTOMERNUMBER, C.DEFAULTBUSINESSUNIT_ID "
       +"from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, BUSINESSUNIT B "
       +"where WINV.LOSSCHARGEDATE < ? "
        +"and WINV.CIRCINVENTORY > 0 "
        +"and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
        +"and WEMP.WEARER_ID = W.WEARER_ID "
        +"and W.CUSTOMER_ID = C.CUSTOMER_ID "
        +"and ((C.DEFAULTBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and B.PLANT_ID = ?)"
        +" or "
        +" exists (select 1 "
        +"        from CUSTOMERACTIVITIES CUA, PRODUCT PR, PRODUCTGROUP PRG "
        +"         where CUA.CUSTOMER_ID = C.CUSTOMER_ID and "
        +"               CUA.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and "
        +"               CUA.ACTIVITY_ID = PRG.ACTIVITY_ID and "
        +"               PRG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID and "
        +"               PR.PRODUCT_ID = WINV.PRODUCT_ID and "
        +"               B.PLANT_ID = ? )) "
        +"order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setDate(1,lossChargeDateTill);
      stmt.setLong(2,plantID);
      stmt.setLong(3,plantID);

      rs = stmt.executeQuery();

      al = new ArrayList();
      WearerInventory wInv;
      while (rs.next())
      /***************/ {
        wInv = new WearerInventory(rs.getLong(i++));
        wInv.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
        wInv.getWearerEmployment().setSequenceNumber(rs.getShort(i++));
        wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
        wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(i++)));
        wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(i++));
        wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(i++)));
        wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(i++));
        wInv.getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(i++)));
        al.add(wInv);
        // The column index is reset after each row so the next row is read from column 1 again.
        // Columns are read in exactly the order of the select list.
        i = 1;
      }
    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
            // A failure returns null rather than an empty list, so callers have to tell the two
            // apart.
            return null;
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return al;
  }


  //-----------------------------------------------------------------------------
  public void updateLossInvoiceLine(Transaction trans,ArrayList wearerInventories) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    updateLossInvoiceLine(trans, wearerInventories, false);    
  }

  //-----------------------------------------------------------------------------
  public void updateLossInvoiceLine(Transaction trans,ArrayList wearerInventories, boolean invoiceAgain) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    WearerInventory wInv;
    Iterator it;
    try
    /*****/ {

      // An empty or null list returns before any statement is prepared. The finally block still
      // runs and closes a null statement.
      if (wearerInventories == null || wearerInventories.size() == 0)
        return;

      sqlStatement =
        "update WEARERINVENTORY set LOSSCHARGEINVOICELINE_ID = ?, "
       +"SYSTEMUSER_ID = ?, TIMESTAMP = ? "
       +"where WEARERINVENTORY_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      it = wearerInventories.iterator();
      while (it.hasNext())
      /*****************/ {
        wInv = (WearerInventory) it.next();
        if (wInv.getLossChargeInvoiceLine() != null)
        {
          // With invoiceAgain the line id is written as 0 rather than NULL. This clears the link
          // so the loss charge can be invoiced again. Inventories with no loss invoice line are
          // skipped in both modes.
          if (!invoiceAgain)
              stmt.setLong(1,wInv.getLossChargeInvoiceLine().getID());
          else
              stmt.setLong(1,0);
          stmt.setLong(2,trans.getSysUserID());
          stmt.setTimestamp(3,timestamp);
          stmt.setLong(4,wInv.getID());
          stmt.executeUpdate();
        }
      }

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(stmt);
    } // end finally()

    return;
  }


  //-----------------------------------------------------------------------------
  public ArrayList getAllWearerInventoriesWithCredits(Transaction trans,long customerID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long wEmpID, lastWEmpID;
    ArrayList al = null;
    WearerEmployment wEmp = null;
    WearerInventory wInv;

    try
    /*****/ {

      // This selects the inventories of one customer that still have at least one credit with a
      // non-zero amount and no invoice header. A header id of NULL or 0 both count as not yet
      // invoiced, through nvl.
      sqlStatement =
        "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, "
         +"WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CIRCINVENTORY, "
         +"WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, WEARER.WEARER_ID, WEARER.WEARERNUMBER, "
         +"WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, WEMP.SEQUENCENUMBER, "
         +"WINV.SWINGSUITSTATUS, WINV.LOSSCHARGEINVOICELINE_ID, IL.PRICE, "
         +"WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE "
         +"from WEARERINVENTORY WINV "+
         (isOracleServer() ? "" : " with (holdlock,rowlock) ")+
         " left outer join INVOICELINE IL on WINV.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID "
         +", WEARER "
         +", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID "
         + ", DISTRIBUTIONPOINT DIP, COSTCENTER CC "
         + "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
         + "WEMP.WEARER_ID = WEARER.WEARER_ID and "
         + "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
         + "DIP.COSTCENTER_ID = CC.COSTCENTER_ID and "
         + "WEARER.CUSTOMER_ID = ? and "
         + "exists (select * from WEARERINVENTORYCREDIT WIC where "
            + "WIC.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID and "
            + "nvl(WIC.INVOICEHEADER_ID, 0) = 0 and "
            + "WIC.AMOUNT <> 0)"
         + "order by WINV.WEAREREMPLOYMENT_ID "+(isOracleServer() ? "for update of WINV.WEARERINVENTORY_ID " : "");
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1,customerID);

      rs = stmt.executeQuery();

      al = new ArrayList();
      lastWEmpID = -1;
      while (rs.next())
      /****************/ {
        wInv = new WearerInventory(rs.getLong(1));
            wInv.setProduct(new Product(rs.getLong(3)));
            wInv.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
            wInv.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
            wInv.setCircInventory(rs.getInt(6));

        // Rows are ordered by wearer employment, so a new WearerEmployment is built only when the
        // id changes and every following row with the same id shares that one object. Changing the
        // ORDER BY would give duplicate employment objects for one employment.
        wEmpID = rs.getLong(2);
        // rows are ordered by wearer employment, so consecutive rows share one WearerEmployment
        if (lastWEmpID != wEmpID)
        /***********************/ {
          lastWEmpID = wEmpID;
          wEmp = new WearerEmployment(wEmpID);
          wEmp.setLocker(new Locker(rs.getLong(7)));
          wEmp.getLocker().setBank(rs.getString(8));
          wEmp.getLocker().setLocker(rs.getString(9));
          wEmp.setWearer(new Wearer(rs.getLong(10)));
          wEmp.getWearer().setWearerNumber(rs.getLong(11));
          wEmp.getWearer().setFullName(rs.getString(12));
          wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(13));
          wEmp.setSequenceNumber(rs.getShort(14));
          wEmp.setDistributionPoint(new DistributionPoint(rs.getLong(18)));
          wEmp.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(19)));
          wEmp.getDistributionPoint().getCostCenter().setCode(rs.getString(20));
        }
            wInv.setSwingSuitStatus(rs.getShort(15));
        long invLineID = rs.getLong(16);
        // A NULL LOSSCHARGEINVOICELINE_ID reads back as 0 from getLong, so wasNull and the
        // positive check together mean "no loss invoice line". Only then is the price from the
        // outer-joined INVOICELINE read.
        if (!rs.wasNull() && invLineID > 0)
        /********************************/ {
          wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(invLineID));
                wInv.getLossChargeInvoiceLine().setPrice(rs.getDouble(17));
        }
        else
        /***/ {
            wInv.setLossChargeInvoiceLine(null);
        }
        wInv.setWearerEmployment(wEmp);
        al.add(wInv);
      }
    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
            return null;
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return al;
  }


  //-----------------------------------------------------------------------------
  public ArrayList loadAllOpenCredits(Transaction trans, long wearerInventoryID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
        long statusId;

    try
    /*****/ {

      // Open credits are those with no invoice header, where NULL or 0 count the same. The rows
      // are locked so that updateOpenCredits can assign a header without another transaction
      // taking the same credits.
      stmtLoadAll = con.prepareStatement("select WEARERINVENTORYCREDIT_ID, "
                                                                                                   +" RETURNDATE, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP "
                                       +"from WEARERINVENTORYCREDIT "+
                                                                                 (isOracleServer() ? "" : " with (holdlock,rowlock) ")
                                       +"where WEARERINVENTORY_ID = ? "
                                       +"and nvl(INVOICEHEADER_ID, 0) = 0 "
                                                                                    +" and exists ( select 1 from invoiceheader ih, invoiceline il "
                                                                                    +"              where ih.invoiceheader_id = il.invoiceheader_id"
                                                                                    +"              and WEARERINVENTORYCREDIT.losschargeinvoiceline_id = il.invoiceline_id"
                                                                                    +"              and ih.status_id = ? ) "
                                                                                + (isOracleServer() ? "for update of WEARERINVENTORYCREDIT_ID " : "")
                                       );

          // The status bound here restricts the credits to those whose loss-charge invoice line
          // belongs to an invoice header in this status. The lookup uses the session locale.
          statusId = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
          
      stmtLoadAll.setLong(1, wearerInventoryID);
          stmtLoadAll.setLong(2, statusId);

      rs = stmtLoadAll.executeQuery();

      ArrayList result = new ArrayList();
      WearerInventoryCredit wic;

      while (rs.next())
      {
                wic = new WearerInventoryCredit(rs.getLong(1));
                wic.setReturnDate(rs.getDate(2));
                wic.setQuantity(rs.getInt(3));
                wic.setAmount(rs.getDouble(4));
                wic.setSystemUserID(rs.getLong(5));
                wic.setTimestamp(rs.getTimestamp(6));
                result.add(wic);
      }
      return result;

    }
        catch(Exception sqle)
        {
                ExceptionHandlerServer.handle(sqle);
        return null;
    }
        finally
        {
            // A failure while closing is only logged, so it cannot replace the returned result or
            // the exception already handled.
            try
            {
                DbUtils.close(rs);
                if (stmtLoadAll != null) stmtLoadAll.close();
      }
            catch(SQLException sqle)
            {
                ExceptionHandlerServer.handleWithLogOnly(sqle, "");
      }
    }

  }


  //-----------------------------------------------------------------------------
  public void updateOpenCredits(Transaction trans,ArrayList credits,long invoiceHeaderID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    // Every credit updated in this call gets the same timestamp, user and invoice header id.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    WearerInventoryCredit wic;
    Iterator it;
    try
    /*****/ {

      if (credits == null || credits.size() == 0)
        return;

      sqlStatement =
        "update WEARERINVENTORYCREDIT set INVOICEHEADER_ID = ?, "
       +"SYSTEMUSER_ID = ?, TIMESTAMP = ? "
       +"where WEARERINVENTORYCREDIT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      it = credits.iterator();
      while (it.hasNext())
      /*****************/ {
        wic = (WearerInventoryCredit) it.next();
        // Assigning the header marks the credit as no longer open for loadAllOpenCredits and
        // getAllWearerInventoriesWithCredits.
        stmt.setLong(1,invoiceHeaderID);
        stmt.setLong(2,trans.getSysUserID());
        stmt.setTimestamp(3,timestamp);
        stmt.setLong(4,wic.getID());
        stmt.executeUpdate();
      }

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(stmt);
    } // end finally()

    return;
  }


  //-----------------------------------------------------------------------------
  public ArrayList loadAllWearerInventoryCredits(Transaction trans, long wearerInventoryID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList all = null;

    try
    /*****/ {

      WearerInventoryCredit wic;
      sqlStatement = "select a.wearerinventorycredit_id, a.returndate, "
                    +"a.quantity, a.amount, a.invoiceheader_id, a.systemuser_id, a.timestamp, "
                    +"b.invoicenumber, b.invoicedate "
                    +"from wearerinventorycredit a left outer join invoiceheader b on a.invoiceheader_id = b.invoiceheader_id "
                    +"where a.wearerinventory_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerInventoryID);
      long id5,invnr;

      rs = stmt.executeQuery();

      // getFetchSize is only a driver hint and is not the row count. It serves only as the
      // starting capacity of the list.
      all = new ArrayList(rs.getFetchSize());

      while (rs.next())
      {
        wic = new WearerInventoryCredit(rs.getLong(1));
        wic.setReturnDate(rs.getDate(2));
        wic.setQuantity(rs.getInt(3));
        wic.setAmount(rs.getDouble(4));
            // A NULL header id reads as 0, so any value not greater than 0 leaves the credit
            // without an invoice header.
            id5 = rs.getLong(5);
            if (id5 > 0)
      /**********/ {
              wic.setInvoiceHeader(new InvoiceHeader(id5));
            }
            else
      /***/ {
              wic.setInvoiceHeader((InvoiceHeader) null);
        }
            wic.setSystemUserID(rs.getLong(6));
            wic.setTimestamp(rs.getTimestamp(7));
            // The invoice number and date come from a left outer join. A header id with no
            // matching INVOICEHEADER row gets invoice number -1 and a null date instead of a 0
            // read from NULL.
            if (id5 > 0)
      /**********/ {
              invnr = rs.getLong(8);
              if (rs.wasNull())
        /**************/ {
                wic.getInvoiceHeader().setInvoiceNumber(-1);
                wic.getInvoiceHeader().setInvoiceDate(null);
              }
              else
        /***/ {
                wic.getInvoiceHeader().setInvoiceNumber(invnr);
                wic.getInvoiceHeader().setInvoiceDate(rs.getDate(9));
              }
            }
            all.add(wic);
          } // end while()
        }
    /*****/ catch (Exception e)
    /*****/ {
            // On failure the list built so far is returned, which may be partial, or null if the
            // query never ran.
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return all;
  }

}
