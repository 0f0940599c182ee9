package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{

  @Override
  public long getUniqueItemsForExportToIndaut(Transaction trans, long plantId, long specialSizeId, OutputStreamWriter osw) throws ServerArchipelException, IOException
  {
  	PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    PreparedStatement stmt3 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    ResultSet rs3 = null;

    long count = 0;

    UniqueItemNonPool ui = null;
    WearerEmployment we = null;
    Wearer w = null;
    UniqueItemFixedInfo uif = null;
    Product pr = null;
    SizeDefinition sz = null;
    QualityGrade qg = null;
    Stay sy = null;
    Status st = null;
    Locker l = null;
    Scan sc = null;
    WashingProcess wp = null;
    
    // One date is used for every date comparison in the export. This keeps the product-list and
    // flag filters consistent across rows even if the run passes midnight.
    Date date = new java.sql.Date(System.currentTimeMillis());
  
  	try
  	{
      Connection con = trans.getConnection();  
     
      // The query reads the customer and department through the wearer's employment when there is
      // one. Otherwise it falls back to the item's own distribution point (cu2/dep2). Only items
      // whose business unit belongs to the given plant are read.
      String sqlStatement = "select u.uniqueitem_id," +
      		"u.primaryid ," +
      		"coalesce(cu.customernumber,cu2.customernumber), w.wearernumber," +
			"\t\t\t\tuif.purchasedate, uif.firstissuedate, uif.lastissuedate, pr.code, sz.code, \n" +
			"        (select m.code\n" +
			"           from uniqueitemmodification um, modification m\n" +
			"           where um.uniqueitem_id=u.uniqueitem_id\n" +
			"                 and um.modification_id=m.modification_id\n" +
			"                 and um.sequencenumber = (select max(uniqueitemmodification.sequencenumber)\n" +
			"                                           from uniqueitemmodification \n" +
			"                                           where uniqueitemmodification.uniqueitem_id=u.uniqueitem_id)),\n" +
			"        u.customerowned, uif.lastonstockdate, un.washesthisissue,\n" +			
			"\t\t\t\t (select wash2.code\n" +			         
			"         from washingprocess wash2\n" + 
			"         where wash2.washingprocess_id =  pr.washingprocess_id),\n" +
			"        coalesce((select wash.code\n" +
			"           from productlistpercustomer plpc,washingprocess wash\n" +
			"           where plpc.washingprocess_id=wash.washingprocess_id \n" +
			"                 and plpc.product_id=u.product_id \n" +
			"                 and plpc.sizedefinition_id=u.sizedefinition_id \n" + 
			"\t\t\t\t\t\t\t\t\tand plpc.finishingmethod_id = u.finishingmethod_id \n" +
			"                 and plpc.dateactive < ? \n" +
			"                 and plpc.dateinactive > ? \n" +
			"                 and (plpc.customer_id=cu.customer_id or plpc.customer_id=cu2.customer_id)), \n" +
			"           (select wash.code\n" +
			"           from productlistpercustomer plpc,washingprocess wash\n" +
			"           where plpc.washingprocess_id=wash.washingprocess_id \n" +
			"                 and plpc.product_id=u.product_id \n" +
			"                 and plpc.sizedefinition_id= ? \n" +
			"                 and plpc.finishingmethod_id = u.finishingmethod_id \n" +
			"                 and plpc.dateactive < ? \n" +
			"                 and plpc.dateinactive > ? \n" +
			"                 and (plpc.customer_id=cu.customer_id or plpc.customer_id=cu2.customer_id))), \n" +
			"        un.repairsthisissue, u.repairstotal, u.washestotal+un.washesthisissue ,\n" +
			"        u.rewashtotal+un.rewashthisissue, qg.code, sy.staynr, st.code,\n" +
			"        u.lastinscandate,u.lastscandate,\n" +
			"        uif.enddatefullrent, l.bank, l.locker, u.timestamp,case  \n" + 
			"                                                             when nvl(u.relatedcustomer_id, 0) = 0 then 'N'\n" + 
			"                                                             else 'Y'\n" + 
			"                                                           end,\n" + 
			"        coalesce(dep.departmentnumber,dep2.departmentnumber)                                                     \n" + 
			"from uniqueitem u left outer join (uniqueitemnonpool un left outer join (weareremployment we \n" +
			"									join wearer w on w.wearer_id=we.wearer_id \n" +
			"                                                                   join  distributionpoint dp on we.distributionpoint_id=dp.distributionpoint_id\n" + 
			"                                                                   left outer join locker l on l.locker_id=we.locker_id\n" + 
			"                                                                   join  department dep on dp.department_id=dep.department_id\n" + 
			"                                                                   join  customer cu on dep.customer_id=cu.customer_id)\n" + 
			"                                 on we.weareremployment_id=un.weareremployment_id)\n" + 
			"                      on un.uniqueitem_id=u.uniqueitem_id\n" +
			"                   left outer join (distributionpoint dp2 join  department dep2 on dp2.department_id=dep2.department_id\n" + 
			"                                                          join  customer cu2 on dep2.customer_id=cu2.customer_id)\n" + 
			"                      on u.distributionpoint_id=dp2.distributionpoint_id\n" +
			"                   left outer join uniqueitemfixedinfo uif left outer join qualitygrade qg on uif.qualitygrade_id=qg.qualitygrade_id\n" + 
			"                      on uif.uniqueitem_id=u.uniqueitem_id,\n" +
			"      product pr, sizedefinition sz, stay sy, status st, businessunit bu\n" +
			"where u.product_id=pr.product_id\n" +
			"  and u.sizedefinition_id=sz.sizedefinition_id\n" +
			"  and u.stay_id= sy.stay_id\n" +
			"  and u.status_id=st.status_id\n" + 
			"  and u.businessunit_id=bu.businessunit_id\n" +
			"  and bu.plant_id = ?";
      
      // stmt2 and stmt3 are prepared once and re-executed for each item. A new result set replaces
      // the previous one without closing it, and only the last one is closed in finally.
      String sqlScan = "select sc.scantimestamp\n" +
    				   "from scan sc, uniqueitem u\n" +
    				   "where sc.primaryid =u.primaryid\n" +
    				   "and sc.transactiontype_id = ? \n" +
    				   "and u.uniqueitem_id = ?\n" + 
    				   "order by sc.scantimestamp desc";
              
      String sqlFlag = "select f.code\n" +
	   			       "           from uniqueitemflag uf,flag f\n" +
	   			       "           where uf.uniqueitem_id= ?  \n" +
	   			       "                and f.flag_id=uf.flag_id\n" +
	   			       "                and uf.startdate <= ? \n" + 
	   			       "            order by f.priority ,f.code";

      
      stmt = con.prepareStatement(sqlStatement);
      stmt2 = con.prepareStatement(sqlScan);
      stmt3 = con.prepareStatement(sqlFlag);
           
      // The binding order follows the placeholders in the SQL. Parameters 1–2 are dates for the
      // customer product list, 3 is the special size, 4–5 are dates for the special-size fallback,
      // and 6 is the plant.
      stmt.setDate(1, date);
      stmt.setDate(2, date);
      stmt.setLong(3, specialSizeId);
      stmt.setDate(4, date);
      stmt.setDate(5, date);
      stmt.setLong(6, plantId);
      
      rs = stmt.executeQuery();
           
      while (rs.next())
      {          
          int idx = 1;
                     
          ui = new UniqueItemNonPool(rs.getLong(idx++));
          ui.setPrimaryID(rs.getString(idx++));
          // The third column is the coalesced customer number, not a residual value. Its position
          // here must match the select list, because idx counts columns in strict order.
          ui.setResidualValue(rs.getLong(idx++));
               
          we = new WearerEmployment();
          w = new Wearer();
          w.setWearerNumber(rs.getLong(idx++));
          we.setWearer(w);
          
          uif = new UniqueItemFixedInfo();
          uif.setPurchaseDate(rs.getDate(idx++));
          uif.setFirstIssueDate(rs.getDate(idx++));
          uif.setLastIssueDate(rs.getDate(idx++));
          
          pr = new Product();
          pr.setCode(rs.getString(idx++));
               
          sz = new SizeDefinition();
          sz.setCode(rs.getString(idx++));
          
          ui.setBatchNumber(rs.getString(idx++));
          // This throws a NullPointerException when customerowned is null. The catch below then
          // ends the whole export, and the count returned covers only the lines already written.
          ui.setCustomerOwned(rs.getString(idx++).equals("Y"));
          uif.setLastOnStockDate(rs.getDate(idx++));
          ui.setWashesThisIssue(rs.getInt(idx++));
          
          wp = new WashingProcess();
          String washingProcessCode = rs.getString(idx++);
          wp.setCode(washingProcessCode);
          pr.setWashingProcess(wp);
          // The customer-specific washing process code is tried first, then the same product in
          // the special size. wasNull refers to this column, so the product's own washing process
          // is used only when both lookups find nothing.
          ui.setSecondaryID(rs.getString(idx++));
          if (rs.wasNull())          	
          	ui.setSecondaryID(washingProcessCode);
          
          ui.setRepairsThisIssue(rs.getInt(idx++));
          ui.setRepairsTotal(rs.getInt(idx++));
          ui.setWashesTotal(rs.getInt(idx++));
          ui.setRewashTotal(rs.getInt(idx++));
          
          qg = new QualityGrade();
          qg.setCode(rs.getString(idx++));
          uif.setQualityGrade(qg);
               
          sy = new Stay();
          sy.setStayNr(rs.getInt(idx++));
          ui.setStay(sy);
          
          st = new Status();
          st.setCode(rs.getString(idx++));
          ui.setStatus(st);
          
          ui.setLastInScanDate(rs.getTimestamp(idx++));
          ui.setLastScanDate(rs.getTimestamp(idx++));
                             
          uif.setEndDateFullRent(rs.getDate(idx++));
          
          l = new Locker();
          l.setBank(rs.getString(idx++));
          l.setLocker(rs.getString(idx++));
          we.setLocker(l);
          
          ui.setTimestamp(rs.getTimestamp(idx++));
          // The Y/N flag for a related customer is carried in the remark field.
          uif.setRemark(rs.getString(idx++));
          // The department number is read with getLong, so a null department gives 0.
          uif.setWearerInventoryCreditID(rs.getLong(idx++));    
          ui.setWearerEmployment(we);         
           
          ui.setSizeDefinition(sz);
          ui.setProduct(pr);
          ui.setUniqueItemFixedInfo(uif);
          
          //emblems
          stmt2.setString(1, "2");
          // Only scans of transaction type "2" are read, newest first. The loop keeps at most the
          // five latest timestamps.
          stmt2.setLong(2, ui.getID());
          
          rs2 = stmt2.executeQuery();
          ArrayList <Scan>scans = new ArrayList<Scan>();
          int i = 0;
          // i is tested after rs2.next(), so one extra row may be fetched before the loop stops.
          // This does no harm.
          while (rs2.next() && i < 5)
          {
          	  sc = new Scan();
          	  
          	  sc.setScanTimestamp(rs2.getTimestamp(1));
          	  
          	  i++;
          	  
          	  scans.add(sc);
          }
          ui.setAllEmblems (scans);
          
          //Flags
          stmt3.setLong(1, ui.getID());
          stmt3.setDate(2, date);
          rs3 = stmt3.executeQuery();
          // Flags that have started by today are ordered by priority and then by code. Only the
          // first one is kept, as the deposit stock location.
          if (rs3.next())
          	ui.setDepositStockLocation(rs3.getString(1));
          
          // Each line ends with CRLF and is flushed right away. Lines already written stay in the
          // output even if a later row fails.
          osw.write(InterfaceIndaut.getLineFromUniqueItem(ui) + "\r\n");
          osw.flush();
          
          count ++;      
      }
  	}
  	catch (Exception e)
  	{
  		// All exceptions, including IOException from the writer, are only logged here. The caller
  		// receives the partial count and no exception.
  		ExceptionHandlerServer.handleWithLogOnly(e, "");
  	}
    finally
    {
    	DbUtils.close(rs, stmt);
    	DbUtils.close(rs2, stmt2);
    	DbUtils.close(rs3, stmt3);
    }
    
    return count;
  }
  
  @Override
  public String getStatusForUniqueItem(Transaction trans, long id) throws ServerArchipelException
  {
  	PreparedStatement stmt = null;
    ResultSet rs = null;

  	try
  	{
      Connection con = trans.getConnection();  
     
      String sqlStatement = " select s.code\n" +
					  "from uniqueitem u,status s\n" +
					  "where u.status_id=s.status_id\n" +
					  "and u.uniqueitem_id =  ? ";
                   
      stmt = con.prepareStatement(sqlStatement);
            
      stmt.setLong(1, id);
      rs = stmt.executeQuery();

      // An unknown id gives an empty string, not null. Errors also give "" after logging.
      if (rs.next())      		
      	return rs.getString(1);
      else   	
      	return "";      
  	}
  	catch (Exception e)
  	{
  		ExceptionHandlerServer.handleWithLogOnly(e, "");
  		return "";
  	}
    finally
    {
    	DbUtils.close(rs, stmt);
    }
  }
  
  @Override
  public void recalculateEndDateForRent(
      Transaction trans,
      long minCustomer,
      long maxCustomer,
      String minProduct,
      String maxProduct,
      String minSize,
      String maxSize,
      Date minDate,
      Date maxDate,
      long residualvalueschemeID,
      RecalculateEndDateForRentProcedures recalculateEndDateForRentProcedures) throws ServerArchipelException, IOException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      con = trans.getConnection();   
      
      String sqlStatement = "select uifi.uniqueitem_id," + 
                            "        uifi.enddatefullrent," + 
                            "        (coalesce((select plpc.endrentdatemethod\n" + 
                            "                   from productlistpercustomer plpc\n" + 
                            "                  where customer_id = w.customer_id\n" + 
                            "                    and product_id = ui.product_id\n" + 
                            "                    and sizedefinition_id = ui.sizedefinition_id\n" + 
                            "                    and finishingmethod_id = ui.finishingmethod_id\n" + 
                            "                    and plpc.dateactive <= ?\n" + 
                            "                    and plpc.dateinactive >= ?),\n" + 
                            "                 (select plpc.endrentdatemethod\n" + 
                            "                    from productlistpercustomer plpc\n" + 
                            "                   where customer_id = w.customer_id\n" + 
                            "                     and product_id = ui.product_id\n" + 
                            "                     and sizedefinition_id = ? \n" + 
                            "                     and finishingmethod_id = ui.finishingmethod_id\n" + 
                            "                     and plpc.dateactive <= ?\n" + 
                            "                     and plpc.dateinactive >= ?))) as endrentdatemethod," + 
                            "        "+(isOracleServer()?"":"dbo.")+" getdateonly(uifi.lastissuedate) + rvs.calculationweeks * 7 - uifi.daysincircprevissue, "+
                            "       "+(isOracleServer()?"":"dbo.")+" getdateonly(uifi.lastissuedate) + rvs.calculationweeks * 7, "+
                            "       c.customernumber, " +
                            "       w.wearernumber, " +
                            "       p.code, " +
                            "       s.code, " +
                            "       fm.code, " +
                            "       ui.primaryid " +                                  
                            "  from uniqueitem          ui, " +
                            "       uniqueitemnonpool   uinp, " +
                            "       uniqueitemfixedinfo uifi, " +
                            "       weareremployment    we, " +
                            "       wearer              w, " +
                            "       customer            c, " +
                            "       product             p, " +
                            "       sizedefinition      s, " +
                            "       finishingmethod     fm, " +
                            "       residualvaluescheme rvs " + 
                            " where uinp.uniqueitem_id = ui.uniqueitem_id "+
                            "   and uifi.uniqueitem_id = ui.uniqueitem_id "+
                            "   and uifi.enddatefullrent <> ? "+
                            "   and uinp.weareremployment_id = we.weareremployment_id " +
                            "   and we.wearer_id = w.wearer_id " +
                            "   and ui.product_id = p.product_id " +                             
                            "   and ui.sizedefinition_id = s.sizedefinition_id " +
                            "   and ui.finishingmethod_id = fm.finishingmethod_id " +
                            "   and w.customer_id = c.customer_id " +
                            "   and (c.defaultbusinessunit_id = ? " +
                            "       or exists (select ca.customer_id " +
                            "                    from customeractivities ca " +
                            "                   where ca.customer_id = c.customer_id " +
                            "                     and ca.processbusinessunit_id = ?)) " +
                            "   and rvs.residualvaluescheme_id = "+
                            (residualvalueschemeID>0?"?":
                                                         "       (coalesce((select plpc.residualvaluescheme_id"+
                                                         "                    from productlistpercustomer plpc"+
                                                         "                   where customer_id = w.customer_id"+ 
                                                         "                     and product_id = ui.product_id"+
                                                         "                     and sizedefinition_id = ui.sizedefinition_id"+
                                                         "                     and finishingmethod_id = ui.finishingmethod_id"+
                                                         "                     and plpc.dateactive <= ?"+
                                                         "                     and plpc.dateinactive >= ?"+
                                                         "                  ),"+
                                                         "                  (select plpc.residualvaluescheme_id"+
                                                         "                     from productlistpercustomer plpc"+
                                                         "                    where customer_id = w.customer_id"+ 
                                                         "                      and product_id = ui.product_id"+
                                                         "                      and sizedefinition_id = ?"+
                                                         "                      and finishingmethod_id = ui.finishingmethod_id"+
                                                         "                      and plpc.dateactive <= ?"+
                                                         "                      and plpc.dateinactive >= ?"+
                                                         "                    ))) ");  
      // The upper bounds are bound only when the lower bound is given. A given lower bound with a
      // null upper bound makes the comparison match nothing. -1 means there is no customer filter.
      if(minCustomer != -1)
        sqlStatement += " and c.customernumber >= ? "+
                        " and c.customernumber <= ? ";
                        
      if(minProduct!=null)
        sqlStatement+=" and p.code >= ? "+
                      " and p.code <= ? ";
                      
      if(minSize!=null)
        sqlStatement+=" and s.code >= ? "+
                      " and s.code <= ? ";
                      
      if (minDate!=null)
        sqlStatement+= " and uifi.lastissuedate >= ? "+
                       " and uifi.lastissuedate <= ? ";
      
      // The special size id fills the fallback lookups in both the end-rent method and the scheme
      // subqueries.
      long sizeStarID = getSizeStarID(trans);
      
      stmt = con.prepareStatement(sqlStatement);
      
      // Here "today" is compared inclusively (<=, >=), while the export compares strictly.
      Date today = new Date(System.currentTimeMillis());
      int index = 1;
      // The order must follow the placeholders exactly. It is two dates, size, two dates for the
      // end-rent method, then the max date, then the business unit twice, then the scheme part,
      // then the optional ranges.
      stmt.setDate(index++, today);
      stmt.setDate(index++, today);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, today);
      stmt.setDate(index++, today);
      stmt.setDate(index++, ABSUtil.getABSMaxDate());
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      if(residualvalueschemeID>0)
      	stmt.setLong(index++, residualvalueschemeID);
      else
      {
        stmt.setDate(index++, today);
      	stmt.setDate(index++, today);
      	stmt.setLong(index++, sizeStarID);
      	stmt.setDate(index++, today);
      	stmt.setDate(index++, today);
      }
      
      if(minCustomer != -1)
      {
        stmt.setLong(index++,minCustomer);
        stmt.setLong(index++,maxCustomer);
      }
      if(minProduct!=null)
      {
        stmt.setString(index++,minProduct);
        stmt.setString(index++,maxProduct);
      }
      if(minSize!=null)
      {
        stmt.setString(index++,minSize);
        stmt.setString(index++,maxSize);
      }
      if (minDate!=null)
      {
        stmt.setDate(index++,minDate);
        stmt.setDate(index++,maxDate);
      }
      rs = stmt.executeQuery();
      
      // getFetchSize is the driver's fetch hint, not the number of rows.
      recalculateEndDateForRentProcedures.initialize(rs.getFetchSize());
      
      while(rs.next())
      {
        index=1;
        UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
        ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
        // The third column is chosen by endrentdatemethod. Method 0 reads the fourth column (last
        // issue date plus calculation weeks). Any other value reads the third column, which also
        // subtracts daysincircprevissue, and then skips the fourth. A null method reads as 0
        // through getInt.
        int endRentDateMethod = rs.getInt(index++);
        // method 0 takes the end date without subtracting the days in circulation of the previous issue
        if (endRentDateMethod == 0)
        {
          // This skips the column that subtracts the days of the previous issue.
          index++;
          ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(index++));
        }
        else
        {
          ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(index++));
          // This skips the plain end-date column so that index points at the customer number.
          index++;
        }
        // Rows whose computed end date is null, or equal to the value read into LastIssueDate (the
        // stored enddatefullrent), are skipped. Only rows whose end date would change reach the
        // procedures.
        if(ui.getUniqueItemFixedInfo().getEndDateFullRent() == null || 0 == ABSUtil.compareSQLDates(ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getUniqueItemFixedInfo().getEndDateFullRent()))
          continue;
        ui.setProduct(new Product());
        ui.setSizeDefinition(new SizeDefinition());
        ui.setFinishingMethod(new FinishingMethod());
       
        ui.setWearerEmployment(new WearerEmployment());
        ui.getWearerEmployment().setWearer(new Wearer());
        ui.getWearerEmployment().getWearer().setCustomer(new Customer());
        ui.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(index++));
        ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
        ui.getProduct().setCode(rs.getString(index++));
        ui.getSizeDefinition().setCode(rs.getString(index++));
        ui.getFinishingMethod().setCode(rs.getString(index++));
        
        ui.setPrimaryID(rs.getString(index++));
        recalculateEndDateForRentProcedures.processOneUniqueItem(trans, ui);
      }
    }
    catch (SQLException ex)
    {
      // Only SQLException is handled here. Exceptions from the procedures pass through, and the
      // statement is still closed in finally.
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
}
