package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements
    IPDWearerInventory
{

  @Override
  @SuppressWarnings("unchecked")
  public void getAmountsCollectionWearerInventory(Transaction trans, ArrayList allWIs, HashMap hash)
      throws ServerArchipelException
  {
    Connection con = trans.getConnection();

    // A null or empty list leaves the map untouched and runs no query, which also avoids an IN
    // condition with no values.
    if (allWIs == null || allWIs.size() == 0)
    {
      return;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      long statusWOCancelled = getStatusWOCancelled();
      long statusWOCompleted = getStatusWOCompleted();

      String sql =
          "select WI.WEARERINVENTORY_ID,\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end),\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end),\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end),\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end)\n" +
          "  from WEARERINVENTORY WI,\n" + 
          "       WORKORDER       A,\n" + 
					"       WORKORDERLINE   C,\n" + 
					"       REASONCODE      B,\n" + 
					"       REASONCODE      D\n" + 
					" where A.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID\n" + 
					"   and A.WORKORDER_ID = C.WORKORDER_ID\n" + 
					"   and C.PRODUCT_LINK_ID = WI.PRODUCT_ID\n" + 
					"   and C.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID\n" + 
					"   and C.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n" + 
					"   and B.REASONCODE_ID = C.REASONCODE_ID\n" + 
					"   and D.REASONCODE_ID = A.REASONCODE_ID\n" + 
					"   and A.STATUS_ID <> ?\n" + 
					"   and A.STATUS_ID <> ?\n" +                    
					"\tand " + ABSUtil.prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", allWIs.size()) + "\n";
      
      sql += " group by wi.wearerinventory_id\n";

      stmt = con.prepareStatement(sql);

      int i = 1;
      // The four sums split open work-order quantity by whether the line reason code (B) and the
      // order reason code (D) equal trigger 6 or 5; the pairs must stay in the same order as the
      // placeholders in the select list.
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);     
      stmt.setLong(i++, statusWOCancelled);
      stmt.setLong(i++, statusWOCompleted);
			
			Iterator it = allWIs.iterator();
			while (it.hasNext()) 
			{
				WearerInventory wi = (WearerInventory)it.next();
				// Ids are bound after the ten fixed parameters, matching the placeholders added by
				// prepareConditionsForSqlInSplitted for allWIs.size() entries.
				stmt.setLong(i++, wi.getID());
				// Every requested inventory gets an empty DTO up front, so inventories with no
				// open work-order lines still end up in the map with zero quantities.
				hash.put(wi, new QuantityOrderedDTO());
			}      

      rs = stmt.executeQuery();

      while (rs.next())
      {
      	i = 1;
      	// The lookup builds a WearerInventory from the id alone, so it relies on WearerInventory
      	// equality and hash code being keyed on the id; rows with no match in the map are skipped.
      	QuantityOrderedDTO quantityOrderedDTO = (QuantityOrderedDTO)hash.get(new WearerInventory(rs
            .getLong(i++)));
        
        if (quantityOrderedDTO != null)
        {
          quantityOrderedDTO.setQuantityWoNoReplacement(rs.getInt(i++));
          quantityOrderedDTO.setQuantityWoReplacement(rs.getInt(i++));
          quantityOrderedDTO.setQuantityWoNoReplacementFree(rs.getInt(i++));
          quantityOrderedDTO.setQuantityWoReplacementFree(rs.getInt(i++));
          // The charge-for-free quantity is the same as the free replacement quantity, and is
          // copied after that column has been read.
          quantityOrderedDTO.setQuantityWoReplacementChargeForFree(quantityOrderedDTO.getQuantityWoReplacementFree());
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
  }

  @Override
  public boolean existsOtherWearerInvEmployment(Transaction trans, long wearerEmploymentID, 
      Date invoiceDate,Date tempStartDate,Date tempEndDate) throws ServerArchipelException
  {

    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {

      String sqlStatement = "select WINV.WEARERINVENTORY_ID, " + 
                                   "WINV.WEAREREMPLOYMENT_ID, " + 
                                   "WINV.PRODUCT_ID, " + 
                                   "WINV.SIZEDEFINITION_ID, " + 
                                   "WINV.FINISHINGMETHOD_ID, " + 
                                   "WINV.CHANGESPERWEEK, " + 
                                   "WINV.CIRCINVENTORY, " +
                                   "WINV.TEMPORARYRENTSTOPSTARTDATE, " +
                                   "WINV.TEMPORARYRENTSTOPENDDATE " + 
                              " from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP ";
      sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
                           "WEMP.WEAREREMPLOYMENT_ID = ? and " +
                           "WINV.DATEACTIVE <= ? and " +
                           "WINV.DATEINACTIVE >= ? and " +
                           "WINV.CIRCINVENTORY != 0 ";


      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, wearerEmploymentID);
      // The same invoice date is bound twice, once as the upper limit for DATEACTIVE and once as
      // the lower limit for DATEINACTIVE.
      stmt.setDate(i++, invoiceDate);
      stmt.setDate(i++, invoiceDate);

      rs = stmt.executeQuery();

      ArrayList<WearerInventory> wearerinventories = new ArrayList<WearerInventory>();

      while (rs.next())
      {
        long id = rs.getLong(1);
        WearerInventory wearerinventory = new WearerInventory(id);
        wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
        wearerinventory.setProduct(new Product(rs.getLong(3)));
        wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
        wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
        wearerinventory.setChangesPerWeek(rs.getInt(6));
        wearerinventory.setCircInventory(rs.getShort(7));
        wearerinventory.setTemporaryRentStopStartDate(rs.getDate(8));
        wearerinventory.setTemporaryRentStopEndDate(rs.getDate(9));
        
        wearerinventories.add(wearerinventory);
      }
      
      if (wearerinventories.size() > 0)
      {
        Iterator it = wearerinventories.iterator();
        while (it.hasNext())
        {
          WearerInventory wInventory = (WearerInventory)it.next();
          // An active line with no temporary rent stop counts as another inventory, so the method
          // returns true at once.
          if (wInventory.getTemporaryRentStopStartDate() == null && wInventory.getTemporaryRentStopEndDate() == null)
          {
            return true;
          }
          else if (wInventory.getTemporaryRentStopStartDate() != null && wInventory.getTemporaryRentStopEndDate() != null)
          {
            // A stop period that covers the invoice date counts as another inventory unless it is
            // exactly the period given by tempStartDate and tempEndDate. A stop period that does
            // not cover the date, or a line with only one stop date set, is skipped.
            if (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceDate) <= 0 &&
                ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),invoiceDate) >= 0)
            {
              if (ABSUtil.compareSQLDates(tempStartDate, wInventory.getTemporaryRentStopStartDate()) == 0 &&
                  ABSUtil.compareSQLDates(tempEndDate, wInventory.getTemporaryRentStopEndDate()) == 0)
              {
                continue;
              }
              else
              {
                return true;                
              }
            }
            else
            {
              continue;
            }
          }
        }
      }
      else 
      {
        return false;
      }
      return false;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // On any error the method answers true, so callers treat the situation as though another
      // inventory exists.
      return true;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getNumberOfSubstitutesForWearerInventory(Transaction trans, long wearerInventoryID)
      throws ServerArchipelException
  {

    Connection conn = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    int noSubstitutes = 0;

    try
    {

      // Calculate total nr of substitutes for a wearerinventoryID
      String sqlStatement = "select ((select nvl(count(ui.uniqueitem_id), 0) \n" + 
                            "  from uniqueItem ui, Uniqueitemnonpool uinp \n" + 
                            " where ui.uniqueitem_id = uinp.uniqueitem_id \n" + 
                            "   and uinp.wearerinventory_id = ? \n" + 
                            "   and (ui.substituteforproduct_id is not null or ui.substituteforsizedefinition_id is not null))"
                                + "+ " + 
                                "(select nvl(count(nui.nonuniqueitem_id), 0) \n" + 
                            "          from nonuniqueitem nui \n" + 
                            "         where nui.wearerinventory_id =  ? \n" + 
                            "           and (nui.substituteforproduct_id is not null or \n" + 
                            "               nui.substituteforsizedefinition_id is not null))) " + 
                            "from dual";

      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, wearerInventoryID);      
      rs = stmt.executeQuery();

      // The select from dual returns exactly one row, so the loop sets the count once.
      while (rs.next())
      {
        noSubstitutes = rs.getInt(1);        
      }
      return noSubstitutes;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

  }   
  
  @Override
  public void createOrUpdateWearerInventoryForLctTransaction(Transaction trans, long weareremploymentID,
      long productID, long sizedefinitionID, long finishingmethodID, String transactionCode, Date deliveryDate)
      throws ServerArchipelException
  {

    long id = -1;
    String sqlString = "SELECT nvl(WI.WEARERINVENTORY_ID, -1) FROM WEARERINVENTORY WI WHERE 0 = 0";
    SelectionCriteria sc = new SelectionCriteria();

    sc.addCondition("wi.weareremployment_id", 1, Long.valueOf(weareremploymentID),
        9);    
    
    sc.addCondition("wi.product_id", 1, Long.valueOf(productID),
        9);

    sc.addCondition("wi.sizedefinition_id", 1, Long.valueOf(sizedefinitionID),
        9);

    sc.addCondition("wi.finishingmethod_id", 1, Long.valueOf(finishingmethodID),
        9);

    // The lookup returns -1 when no row matches, so an id above zero means an inventory already
    // exists for this employment, product, size and finishing method.
    id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
    if (id > 0)
    {
      WearerInventory wi = new WearerInventory(id);
      this.loadInfo(trans, wi);
      // An existing line has its maximum inventory raised by one and its remark replaced by the
      // transaction code. A new line starts at 1, is active from the delivery date and stays open
      // until the ABS max date.
      wi.setMaxInventory(wi.getMaxInventory() + 1);
      wi.setRemark(transactionCode);
      this.store(trans, wi);
    }
    else
    {
      WearerInventory wi = new WearerInventory(-1L);
      wi.setWearerEmployment(new WearerEmployment(weareremploymentID));
      wi.setProduct(new Product(productID));
      wi.setSizeDefinition(new SizeDefinition(sizedefinitionID));
      wi.setFinishingMethod(new FinishingMethod(finishingmethodID));
      wi.setDateActive(deliveryDate);
      wi.setDateInActive(ABSUtil.getABSMaxDate());
      wi.setMaxInventory(1);
      wi.setRemark(transactionCode);
      this.create(trans, wi);
    }
  }  
  
  @Override
  public ArrayList getWearerInventoriesForIssueBagContents(Transaction trans, long wearerID)
      throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;

    try
    {

      String sqlStatement = "select wi.wearerinventory_id, p.product_id, P.CODE, "
          + PDPOChild.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
          + "sd.sizedefinition_id, sd.code, "
          + PDPOChild.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
          + "fm.finishingmethod_id, fm.code " + ", wi.maxinventory, wi.circinventory, "
          + "  wi.remark, wi.dateactive, " + " we.weareremployment_id, "
          + " w.wearer_id, c.customer_id "
          + ", sup.supplier_id, cr.currency_id, we.distributionpoint_id "
          + " from customer c ,wearer w" + " , wearerinventory wi, weareremployment we "
          + ", product p , sizedefinition sd, finishingmethod fm "
          + ", supplier sup, currency cr " + "where c.customer_id=w.customer_id "
          + "and we.wearer_id=w.wearer_id "
          + "and wi.weareremployment_id=we.weareremployment_id "
          + "and wi.product_id=p.product_id " + "and wi.sizedefinition_id=sd.sizedefinition_id "
          + "and wi.finishingmethod_id=fm.finishingmethod_id "
          + " and p.supplier_id=sup.supplier_id " + " and sup.currency_id=cr.currency_id "
          + "and w.wearernumber = ? " + "order by p.code ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // The first two parameters are the language ids for the product and size description
      // sub-selects. They must come before the wearer parameter because that is the order of the
      // placeholders.
      stmt.setLong(index++, getSession().getCurrentLanguage().getID());
      stmt.setLong(index++, getSession().getCurrentLanguage().getID());
      // This value is compared with w.wearernumber, not with a wearer id column.
      stmt.setLong(index++, wearerID);

      rs = stmt.executeQuery();

      result = new ArrayList(rs.getFetchSize());
      WearerInventory wi = null;
      while (rs.next())
      {
        // The column order here must follow the select list exactly, since every field is read by
        // position.
        int idx = 1;
        wi = new WearerInventory(rs.getLong(idx++));
        wi.setProduct(new Product(rs.getLong(idx++)));
        wi.getProduct().setCode(rs.getString(idx++));
        wi.getProduct().addDescription(
            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wi.getSizeDefinition().setCode(rs.getString(idx++));
        wi.getSizeDefinition().addDescription(
            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        wi.getFinishingMethod().setCode(rs.getString(idx++));
        wi.setMaxInventory(rs.getInt(idx++));
        wi.setCircInventory(rs.getInt(idx++));
        wi.setRemark(rs.getString(idx++));
        wi.setDateActive(rs.getDate(idx++));
        wi.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
        wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
        wi.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));
        wi.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
        wi.getProduct().getSupplier().setCurrency(new Currency(rs.getLong(idx++)));
        wi.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        result.add(wi);
      }
    }
    catch (Exception e)
    {
      // After an error that handle does not rethrow, this returns null or a partly filled list.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }  
  
  @Override
  public void updateWearerInventoryForIssuebagContentsScan(Transaction trans, long businessUnitID,
      String IDCode, WearerInventory wi) throws ServerArchipelException
  {

    int rowsUpdated = 0;

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

    // Update the invent : Decrease by one
    wi.setCircInventory(wi.getCircInventory() - 1);

    if (wi.getCircInventory() == 0)
    {
      try
      {
        this.remove(trans, wi);
      }
      catch (ServerArchipelException sae)
      {
        ExceptionHandlerServer.addToLog(sae.getMessage() + ". WearerInventory with ID "
            + wi.getID() + " does not exists. (Probably was already removed).");
      }

    }

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try
    {

      // The wearer's inactive date is set to today only when the count of joined rows for this
      // employment is zero.
      String sqlStatement = "update wearer w "
          + "  set w.dateinactive = ? " + " where ( "
          + "select count(*) " + " from wearer w, weareremployment we "
          + "left outer join wearerinventory wi on we.weareremployment_id=wi.weareremployment_id "
          + " where we.wearer_id=w.wearer_id " + " and we.weareremployment_id = ? )" + " = 0 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, today);
      stmt.setLong(2, wi.getWearerEmployment().getID());

      rowsUpdated = stmt.executeUpdate();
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
   * Returns the first of the given products that has no wearer inventory line yet for the given
   * wearer employment, or -1 if there is none.
   * 
   * @param trans
   * @param wearerEmpID
   * @param products comma separated product ids
   * @param exceptForProductID product to skip, or -1
   * @return
   * @throws ServerArchipelException
   */
  @Override
  public long getFirstProductWithoutInvLine(Transaction trans, long wearerEmpID, String products,
      long exceptForProductID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (products == null || products.equals(""))
    {
      return -1;
    }
    
    try
    {
      // Each comma-separated entry is trimmed and parsed. An entry that is not a number raises an
      // exception, which is handled below and gives -1.
      String[] productIDs = products.split(",");
      long[] productValues = new long[productIDs.length];
      StringBuilder placeholders = new StringBuilder();
      for (int p = 0; p < productIDs.length; p++)
      {
        productValues[p] = Long.parseLong(productIDs[p].trim());
        if (p > 0)
        {
          placeholders.append(", ");
        }
        placeholders.append("?");
      }

      // The IN list gets one placeholder for each product id. Ordering by product id makes "first"
      // mean the lowest id that has no inventory line.
      String sqlStatement = 
        "select pl.product_id from product_link pl \n" +
        "where pl.product_id in (" + placeholders + ")\n" +
        "and not exists (select 1 from wearerinventory wi where wi.weareremployment_id=? \n" + 
        "                and wi.product_id = pl.product_id)\n" +
        ((exceptForProductID != -1) ? "and pl.product_id <> ?\n" : "") +
        "order by pl.product_id";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      for (int p = 0; p < productValues.length; p++)
      {
        stmt.setLong(index++, productValues[p]);
      }
      stmt.setLong(index++, wearerEmpID);
      // The excluded product is bound only when its placeholder was added to the statement, so the
      // parameter count always matches the SQL.
      if (exceptForProductID != -1)
        stmt.setLong(index++, exceptForProductID);

      rs = stmt.executeQuery();
      if (!rs.next())
        return -1;
      else
        return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return -1;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

  }   

  @Override
  public ArrayList getInfoWearerInventoryForPDA(Transaction trans, long wearerEmploymentID, Date dateRoute)
      throws ServerArchipelException
  {
    // This overload passes null for the last argument of the four-argument version.
    return getInfoWearerInventoryForPDA(trans, wearerEmploymentID, dateRoute, null);
  }
}
