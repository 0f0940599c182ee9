package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.SQCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDSQCommission;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class StatusQuoScheduledProcess extends MethodObject
{
  
  ABSResourceBundle res = null;

  
  private IPDARTransaction pdARTransaction;
  private IPDSQCommission pdSQCommission;
  
  /**
   * Indexed by status quo type; only the slots filled in fillDescriptionSQ hold text, the others
   * stay null.
   */
  private String[] descriptionSQ = new String[17];

  
  
  /**
   * Lists the periods at or before the given week that still hold rows linked to a wearer
   * employment, newest first; type 1 checks items, every other type checks sets.
   */
  private PreparedStatement prepareStmtCompress(Connection conn, int sqType) throws Exception
  {
    if (sqType == 1)
      return conn.prepareStatement(
      "select distinct s.year, s.week, s.month, s.year*100 + s.week "+
      "\tfrom statusquoheader s "+
      "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and "+
      "\t\t\t\texists (select sqi.statusquoheader_id from sqitemincirculation sqi "+
      "\t\t\t\t\t\t\t\t\twhere sqi.statusquoheader_id = s.statusquoheader_id and  "+
      "\t\t\t\t\t\t\t\t\t\t\t\tsqi.weareremployment_link_id is not null) "+
      "\torder by s.year*100 + s.week desc");    
    else
      return conn.prepareStatement(
      "select distinct s.year, s.week, s.month, s.year*100 + s.week "+
      "\tfrom statusquoheader s "+
      "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and "+
      "\t\t\t\texists (select sqs.statusquoheader_id from sqsetincirculation sqs "+
      "\t\t\t\t\t\t\t\t\twhere sqs.statusquoheader_id = s.statusquoheader_id and  "+
      "\t\t\t\t\t\t\t\t\t\t\t\tsqs.weareremployment_link_id is not null) "+
      "\torder by s.year*100 + s.week desc");
  }

  private void cleanUpSQ(Transaction trans, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, int keepSQInfo) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;    
    PreparedStatement stmtDel = null;
    ResultSet rs = null;
    
    int sqType=-1;
 
    // Example: with keepSQInfo = 4 the date is moved back four weeks from today and then to the
    // first day of that week; every header in that week or earlier is removed.
    Date deleteFromDate = ABSUtil.getDateFirstDayOfWeek(ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()), -1 * keepSQInfo));

    try
    {
      logOk.addMessageLinePlusNewLine(res.getString("msgSQ_39")+" "+deleteFromDate);
      stmtDel = conn.prepareStatement("delete from statusquoheader where statusquotype = ? and year = ? and week = ?");  
      
       
      // Selects each type, year and week at or before the cut-off: earlier years entirely, plus
      // weeks up to the cut-off week in its own year.
      stmt = conn.prepareStatement(
         "select distinct s.statusquotype, s.year, s.week, s.month, s.year*100 + s.week "+
         "\tfrom statusquoheader s "+
         "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) "+
         "\torder by s.statusquotype, s.year*100 + s.week desc");

      // The year of the week is used rather than the calendar year, so a week crossing the year
      // boundary is matched under the year it belongs to.
      stmt.setInt(1, ABSUtil.getYearNumberOfWeek(deleteFromDate));
      stmt.setInt(2, ABSUtil.getWeekNumber(deleteFromDate));
      stmt.setInt(3, ABSUtil.getYearNumberOfWeek(deleteFromDate)); 
      rs = stmt.executeQuery(); 
      
      int index = 0;
      while (rs.next())
      {
        int type = rs.getInt(1);
        int year = rs.getInt(2);
        int week = rs.getInt(3);
        int month = rs.getInt(4);
        
        String line = "    "+res.getString("msgSQ_43")+" ="+" "+year+" "+res.getString("msgSQ_44")+" "+(week < 10 ? "0"+week : ""+week)+
                            " "+res.getString("msgSQ_45")+" "+(month < 10 ? "0"+month : ""+month);
        
        // Writes a heading whenever the type changes; the query sorts by type first, so each type
        // gets one heading.
        if (sqType != type)
        {
          logOk.addMessageLinePlusNewLine("");
          logOk.addMessageLinePlusNewLine(this.descriptionSQ[type]);
        }
          
        sqType = type;
        try 
        {
          stmtDel.setInt(1, type);
          stmtDel.setInt(2, year);
          stmtDel.setInt(3, week);
          stmtDel.executeUpdate(); 
   
          logOk.addMessageLinePlusNewLine(line+" "+res.getString("msgSQ_40"));
          // Commits every 1000 deletions to keep each unit of work bounded; deletions after the
          // last full batch are left to whoever ends the transaction.
          if (++index == 1000)
          {
            trans.commit();
            index = 0;
          }
        } 
        catch (Exception ex)
        {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_47")+" "+this.descriptionSQ[type]);
          logOk.addMessageLinePlusNewLine(res.getString("msgSQ_47")+" "+this.descriptionSQ[type]+line, 3);
          logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_47")+" "+this.descriptionSQ[type]+line, 3);
        }   
      }
    }
    catch (Exception ex)
    {
  	  ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      try 
       {
         DbUtils.close(rs, stmt);
         if(stmtDel!=null)
        	 stmtDel.close();
       }
       catch (Exception e) 
       {
         ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
       }       
    }
  }
  
  // Maps process ids onto the slots of the status quo description array
  private void fillDescriptionSQ(ArrayList processes, String[] desc)
  {
    if (processes == null|| processes.size() < 1)
    	return;
    obvatia.bl.applicationaccess.Process process;
    for (Iterator it = processes.iterator(); it.hasNext();)
    {
      process	= (obvatia.bl.applicationaccess.Process)it.next();	
      switch ((int)process.getID())
      {
        case 1: desc[1] = process.getDescription(); break;
        case 2: desc[2] = process.getDescription(); break;
        case 3: desc[3] = process.getDescription(); break;
        case 4: desc[4] = process.getDescription(); break;
        case 6: desc[7] = process.getDescription(); break;
        case 23: desc[5] = process.getDescription(); break;
        case 24: desc[6] = process.getDescription(); break;
        case 30: desc[8] = process.getDescription(); break;
        case 36: desc[9] = process.getDescription(); break;
        case 38: desc[11] = process.getDescription(); break;
        case 39: desc[10] = process.getDescription(); break;
        case 71: desc[14]= process.getDescription(); break;
        case 72: desc[15]= process.getDescription(); break;
        case 88: desc[16]= process.getDescription(); break;
     }
    }    
  }
  
  private PreparedStatement prepareStoreInfoSQItemInCirculation(Connection conn)
  throws Exception
  {
    return conn.prepareStatement(
        "update SQITEMINCIRCULATION set  maxinv = ?, totalcircinv = ?, changesperweek = ?, maxfreeinv = ?,  "+
          "\tqtyrentedperpiece = ?, qtyrentedother = ?, freeissuedcircinv = ?, cogcircinv = ?,  "+
          "\tfreeseasoncircinv = ?, beyondlifetimecirc = ?,  "+
          "\tsystemuser_id = ?, timestamp = ?, qtycustomerrentstop = ?, qtyrentstop = ?, "+
          "\temblemtemplate_id = ?, qtyrentemblem = ?, qtyreplacement = ?,  qtyassigned = ?, qtyRentedDepositStock = ?,  " +
          "qtySubstitute = ?, chargeAfterDepreciation = ? " +      
          "  where sqitemincirculation_id = ?");
  }
  
  /**
   * The parameters are bound in the order of the columns in prepareStoreInfoSQItemInCirculation;
   * adding a column means changing both places in step.
   */
  public void storeInfoSQItemInCirculation(Transaction trans, Connection conn,  PreparedStatement stmt, PersistentObject po, long sysUserID)
  throws Exception
  {
    SQItemInCirculation sqitemincirculation= (SQItemInCirculation)po;
    int i=1;
    stmt.setLong(i++, sqitemincirculation.getMaxInv());
    stmt.setLong(i++, sqitemincirculation.getTotalCircInv());
    stmt.setLong(i++, sqitemincirculation.getChangesPerWeek());
    stmt.setLong(i++, sqitemincirculation.getMaxFreeInv());
    stmt.setLong(i++, sqitemincirculation.getQtyRentedPerPiece());
    stmt.setLong(i++, sqitemincirculation.getQtyRentedOther());
    stmt.setLong(i++, sqitemincirculation.getFreeIssuedCircInv());
    stmt.setLong(i++, sqitemincirculation.getCogCircInv());
    stmt.setLong(i++, sqitemincirculation.getFreeSeasonCircInv());
    stmt.setLong(i++, sqitemincirculation.getBeyondLifeTimeCirc());

    stmt.setLong(i++, sysUserID);
    // Each update is stamped with the current time and the given user.
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()) );
    stmt.setLong(i++, sqitemincirculation.getQtyCustomerRentStop());
    stmt.setLong(i++, sqitemincirculation.getQtyRentStop());
    // An item without an emblem template stores NULL instead of an id.
    if (sqitemincirculation.getEmblemTemplate() == null){
    	stmt.setNull(i++, Types.NUMERIC);
    } else {
    	stmt.setLong(i++, sqitemincirculation.getEmblemTemplate().getID());
    }
    stmt.setLong(i++, sqitemincirculation.getQtyRentEmblem());
    stmt.setLong(i++, sqitemincirculation.getQtyReplacement());    
    stmt.setLong(i++, sqitemincirculation.getQtyAssigned());
    stmt.setLong(i++, sqitemincirculation.getQtyRentedDepositStock());  
    stmt.setLong(i++, sqitemincirculation.getQtySubstitute());  	          
    // The flag is stored as the character Y or N.
    stmt.setString(i++, sqitemincirculation.isChargeAfterDepreciation() ? "Y" : "N");  
    stmt.setLong(i++, po.getID());
    stmt.execute();        
  } 

  private PreparedStatement prepareStoreInfoSQItemInCirculationVariation(Connection conn)
  throws Exception
  {
    return conn.prepareStatement(
        "update SQITEMINCIRCULATION set  variationmaxinv = ?, "+
          "variationtotalcircinv = ?, " +
          "variationchangesperweek = ?, " +
          "variationmaxfreeinv = ?,  "+
          "\tvariationrentedperpiece = ?, " +
          "variationrentedother = ?, " +
          "variationfreeissuedcircinv = ?, " +
          "variationcogcircinv = ?,  " +
          "variationfreeseasoncircinv = ?, " +
          "variationbeyondlifetimecirc = ?,  "+
          "\tsystemuser_id = ?, " +
          "timestamp = ?, " +
          "variationqtycustomerrentstop = ?, " +
          "variationqtyrentstop = ?,  "+
          "\tvariationqtyrentemblem = ?, " +
          "variationqtyreplacement = ?,  " +
          "variationqtyassigned = ?," +
          " variationRentedDepositStock = ?," +
          " variationQtySubstitute = ?," +
          " variationrentedperpiecepool = ?," +
          " variationQtyRentedReturnRent = ?" +
          "   where sqitemincirculation_id = ?");
  }
  
  /**
   * The parameters are bound in the order of the columns in
   * prepareStoreInfoSQItemInCirculationVariation; the two must be changed together.
   */
  public void storeInfoSQItemInCirculationVariation(Transaction trans, Connection conn,  PreparedStatement stmt, PersistentObject po, long sysUserID)
  throws Exception
  {
    SQItemInCirculation sqitemincirculation= (SQItemInCirculation)po;
    int i=1;
    stmt.setLong(i++, sqitemincirculation.getVariationMaxInv());
    stmt.setLong(i++, sqitemincirculation.getVariationTotalCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationChangesPerWeek());
    stmt.setLong(i++, sqitemincirculation.getVariationMaxFreeInv());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedPerPiece());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedOther());
    stmt.setLong(i++, sqitemincirculation.getVariationFreeIssuedCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationCogCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationFreeSeasonCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationBeyondLifeTimeCirc());

    stmt.setLong(i++, sysUserID);
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()) );
    stmt.setLong(i++, sqitemincirculation.getVariationQtyCustomerRentStop());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyRentStop());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyRentEmblem());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyReplacement());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyAssigned());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedDepositStock());
    stmt.setLong(i++, sqitemincirculation.getVariationQtySubstitute());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedPerPiecePool());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyRentedReturnRent());
    stmt.setLong(i++, po.getID());
    stmt.execute();        
  } 

  /**
   * Links an AR transaction to the status quo header through a new commission record and marks the
   * transaction as calculated. The mark is stored only after the record was created.
   */
  private void updateARTransaction_SQCommission(Transaction trans, StatusQuoHeader sqHeader, ARTransaction arTrans) throws ServerArchipelException
  {
    SQCommission sqComm = new SQCommission();
    boolean updateAR = false;
    try
    {
      sqComm.setStatusQuoHeader(sqHeader);
      sqComm.setARTransaction(arTrans); 
      pdSQCommission.create(trans, sqComm);
      updateAR = true;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error when create SQCommission - record ARTrans will not skiped");
      // On failure the half-made record is removed unless the transaction is already marked; any
      // error from that removal is ignored, and the transaction stays unmarked so a later run
      // picks it up again.
      try
      {
        if (!arTrans.isCommissionCalculated())
          pdSQCommission.remove(trans, sqComm);
      }
      catch (Exception e) {}
    }    
    if (updateAR)
    {
      arTrans.setCommissionCalculated(true);
      pdARTransaction.store(trans, arTrans);
    }
  }
      
  private void createSQCommission(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlSelect = 
       "select ar.artransaction_id, ar.businessunit_id, ar.deltocustomer_link_id, ard.turnovergroup_id, "+
       "       coalesce ((select pt.commissionpercentage from plantturnovergroup pt, businessunit bu "+
       "                  where pt.plant_id = bu.plant_id and bu.businessunit_id = ar.businessunit_id "+
       "                        and pt.turnovergroup_id = ard.turnovergroup_id), 0) plant_commission, "+
       
       "       ar.invoiceheader_id, nvl(ih.route_id, r.route_id) "+
       "       , drv.employee_id, " +
       "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "+
       "                   where et.employee_id = drv.employee_id and et.turnovergroup_id = ard.turnovergroup_id) "+
       "                         , 0) drv_employee_commission "+
       
       "       , cc.contractspercustomer_id "+
       "       , (case when cc.commissionpayablesales = 'Y' then cc.salesemployee_id else null end) salesemployee_id, " +
       "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "+
       "                   where et.employee_id = cc.salesemployee_id and et.turnovergroup_id = ard.turnovergroup_id) "+
       "                         , 0) sls_employee_commission "+
       
       "       , (case when cc.commissionpayableaccmngr = 'Y' then cc.accountmanager_id else null end) accountmanager_id, " +
       "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "+
       "                   where et.employee_id = cc.accountmanager_id and et.turnovergroup_id = ard.turnovergroup_id) "+
       "                         , 0) acc_employee_commission ";
       
      String sqlFromUSInvoice = 
        "from artransactiontype art, artransaction ar left outer join artransactiondetail ard on ar.artransaction_id = ard.artransaction_id "+
        "                       left outer join contractspercustomer cc on cc.customer_id = ar.deltocustomer_link_id "+
        "                                       and cc.dateactive <= ar.artransactiondate and cc.dateinactive >= ar.artransactiondate "+
        "                                       and ((cc.commissionpayablesales = 'Y' and cc.salesemployee_id is not null) or "+
        "                                            (cc.commissionpayableaccmngr = 'Y' and cc.accountmanager_id is not null)), "+
        "     invoiceheader ih left outer join (route r join employee drv on drv.employee_id = r.driver_id) "+
        "                                 on ih.route_id = r.route_id and r.commissionpayabledriver = 'Y' ";
        
      String sqlFromPeriodicalInvoice = 
        "from artransactiontype art, artransaction ar left outer join artransactiondetail ard on ar.artransaction_id = ard.artransaction_id "+
        "                       left outer join contractspercustomer cc on cc.customer_id = ar.deltocustomer_link_id "+
        "                                       and cc.dateactive <= ar.artransactiondate and cc.dateinactive >= ar.artransactiondate "+
        "                                       and ((cc.commissionpayablesales = 'Y' and cc.salesemployee_id is not null) or "+
        "                                            (cc.commissionpayableaccmngr = 'Y' and cc.accountmanager_id is not null)), "+
        "  invoiceheader ih left outer join (routestop rs join (route r join employee drv "+
        "                                                     on drv.employee_id = r.driver_id and r.commissionpayabledriver = 'Y') "+
        "                                    on r.route_id = rs.route_id ) " +
        "                   on ih.deltocustomer_link_id = rs.customer_id ";
        

      // Column 1 is the AR transaction id and column 4 the turnover group, so all rows of one AR
      // transaction arrive together and each group's rows follow one another; the loop below only
      // detects a new AR transaction or group by comparing with the previous row, so changing this
      // order would reload objects and repeat commissions.
      String orderBy = "order by 1 asc, 4 asc, 10 desc ";

      String sqlWhere =
        "where ar.commissioncalculated = 'N' "+
        "      and ar.debitcredit = 'D' "+
        "      and ar.artransactiontype_id = art.artransactiontype_id and art.typenumber = 1 "+
        "      and ar.invoiceheader_id = ih.invoiceheader_id "+
        "      and ar.businessunit_id = ? ";
    
      // Both halves use the same select list and where clause, so the business unit parameter
      // appears twice; the second half finds the route through the customer's route stop and is
      // used only when the invoice has no route of its own.
      String sqlStatement =  sqlSelect + sqlFromUSInvoice + sqlWhere
                             + " union " +
                             sqlSelect + sqlFromPeriodicalInvoice +  sqlWhere
                             + " and ih.route_id is null and rs.dateactive <= ar.artransactiondate and rs.dateinactive > ar.artransactiondate "
                             + orderBy;
      
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
      // Binds the same business unit for the second half of the union.
      stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
      rs = stmt.executeQuery();
      
      long lastARTrans = -1;
      long lastTG = -1;
      
      ARTransaction arTrans = null;
      TurnoverGroup tgr = null;
      long id = -1;
      
      Employee driver = null;
      double driverCommission = 0;
      Employee sales = null;
      double salesCommission = 0;
      Employee manager = null;
      double managerCommission = 0;

      boolean newAR = false;
      boolean newTG = false;
      double plantCommission = 0;
      while (rs.next())
      {
        id = rs.getLong(1);
        // A new AR transaction is loaded only when the id differs from the previous row, e.g. ids
        // 5, 5, 7 load 5 once and 7 once.
        newAR = lastARTrans != id ? true : false;      
      
        if (newAR)
        {
          lastARTrans = id;
          arTrans = new ARTransaction(id);
          pdARTransaction.loadInfo(trans, arTrans);
        }
          
        id = rs.getLong(4);
        if (rs.wasNull())
        {
          newTG = false;
          lastTG = -1;
          tgr = null;
          if (newAR)
            updateARTransaction_SQCommission(trans, sqHeader, arTrans);

          continue;
        } 
        
        // The id must be zero or more to count as a new group; a negative id keeps the previous
        // group.
        newTG = lastTG != id && id >= 0;
        if (newTG)
        {
          lastTG = id;
          tgr = new TurnoverGroup(id);
          
        }
        plantCommission = rs.getDouble(5);
        
        // Driver, sales and manager commissions are built once per new AR transaction or new
        // turnover group; further rows of the same pair only refresh the plant percentage.
        if (newTG || newAR)
        {
          id = rs.getLong(8);
          if (rs.wasNull())
          {
            driver = null;
            driverCommission = 0;
          }
          else
          {
            driver = new Employee(id);           
            driverCommission = rs.getDouble(9);
          }

          id = rs.getLong(11);
          if (rs.wasNull())
          {
            sales = null;
            salesCommission = 0;
          }
          else
          {
            sales = new Employee(id);
            salesCommission = rs.getDouble(12);
          }
          
          id = rs.getLong(13);
          if (rs.wasNull())
          {
          	manager = null;
            managerCommission = 0;
          }
          else
          {
            manager = new Employee(id);
            managerCommission = rs.getDouble(14);
          }
          
          // When at least one employee is present and creating the commissions fails, the rest of
          // this row is skipped, so an AR transaction whose first row fails is not linked to the
          // header or marked as calculated here.
          if ((driver != null || sales != null || manager != null) && !createARCommissions(trans, 
                  arTrans, tgr, driver, sales, manager, 
                  plantCommission, driverCommission, salesCommission, managerCommission))
            continue;
        }
                
        // Linking and marking happen only on the first row of each AR transaction, so later rows
        // of it never create a second link.
        if (newAR)
          updateARTransaction_SQCommission(trans, sqHeader, arTrans);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      try 
       {
         DbUtils.close(rs, stmt);
       }
       catch (Exception e) 
       {
       }       
    }
  } 
}
