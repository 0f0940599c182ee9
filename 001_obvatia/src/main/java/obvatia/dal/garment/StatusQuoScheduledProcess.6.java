package obvatia.dal.garment;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class StatusQuoScheduledProcess extends obvatia.bl.MethodObject
{
    private IPDSQSetInCirculation pdSQSetsInCirculation;
    private boolean checkInvoicedBU = true;
    
    /**
     * Oracle column fragment appended into a larger select, producing two sums per group: the
     * count of inventory lines chargeable at the status quo date, and the count inside a temporary
     * rent stop. It relies on aliases wi and d from the enclosing query and takes five
     * placeholders, bound by getBindSQSetsInCirculationOracle.
     */
    private String getSQSetsInCirculationOracle()
    {
        return(
        " sum((select count(w.wearerinventory_id) \n" +
        "   \tfrom wearerinventory w \n" +
        "\t    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
        "\t\t\t\t\t(not (? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate) or \n" +
        "\t\t\t\t\t      (nvl(w.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(w.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" +
        "\t\t\t\t\tnot exists (select t.temporarygarmentrentstop_id from temporarygarmentrentstop t \n" +
        "\t\t\t  \t\t\t\t\t\t\twhere t.customer_id = d.customer_id and \n" +
        "\t\t\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) " +
        "and    (w.season_id is null or " +
        "exists " +
        "   (select s.season_id " +
        "    from season s, seasonweek sw where sw.season_id = s.season_id\r\n" +
        "            and s.season_id = w.season_id\r\n" +
        "            and sw.weeknumber = ?) or " +
        "exists\r\n" +
        "        (select 1\r\n" +
        "           from productlistpercustomer plpc,\r\n" +
        "                wearer                 wr,\r\n" +
        "                weareremployment       we\r\n" +
        "          where we.weareremployment_id = w.weareremployment_id\r\n" +
        "            and we.wearer_id = wr.wearer_id\r\n" +
        "            and plpc.customer_id = wr.customer_id\r\n" +
        "            and plpc.product_id = w.product_id\r\n" +
        "            and (plpc.sizedefinition_id = w.sizedefinition_id or\r\n" +
        "                plpc.sizedefinition_id =\r\n" +
        "                (select s.sizedefinition_id\r\n" +
        "                    from sizedefinition s\r\n" +
        "                   where s.code = '*'))\r\n" +
        "            and plpc.finishingmethod_id = w.finishingmethod_id\r\n" +
        "            and plpc.dateactive < sysdate\r\n" +
        "            and plpc.dateinactive > sysdate\r\n" +
        "            and plpc.seasonalrent in (0, 2))) )),  " +
    
        " sum((select count(w.wearerinventory_id) \n" +
        "   \tfrom wearerinventory w \n" +
        "\t    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
        "\t\t\t\t\t\t? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate)), " +
        "\n");
    }
    
    /**
     * Binds the five placeholders of the Oracle fragment in textual order: date, year, week for
     * the rent-stop lifespan check, week again for the season-week match, then the date for the
     * rent-stop count. Returns the next free index so the caller can keep binding after the
     * fragment.
     */
    private int getBindSQSetsInCirculationOracle(PreparedStatement stmt, int firstParam, StatusQuoHeader sqHeader)
            throws java.sql.SQLException
    {
        int param = firstParam;
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        stmt.setInt(param++, sqHeader.getYear());
        stmt.setInt(param++, sqHeader.getWeek());
        stmt.setInt(param++, sqHeader.getWeek());
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        return(param);
    }
    
    /**
     * SQL Server form of the same two sums, pushed into database functions, with four placeholders
     * and the same wi and d aliases expected from the outer query.
     */
    private String getSQSetsInCirculationMSSql()
    {
        return("sum(dbo.SQSETSINCIRCULATION_QTYCHARGE(wi.wearerinventory_id, d.customer_id, ?, ?, ?)), \n" +
               "sum(dbo.SQSETSINCIRCULATION_QTYRENTSTOP(wi.wearerinventory_id, ?)), \n");
    }
    
    /**
     * Same contract as the Oracle binder but with four parameters, because the functions need the
     * week only once. The two fragments are not interchangeable; the binder must match the
     * fragment used.
     */
    private int getBindSQSetsInCirculationMSSql(PreparedStatement stmt, int firstParam, StatusQuoHeader sqHeader)
            throws java.sql.SQLException
    {
        int param = firstParam;
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        stmt.setInt(param++, sqHeader.getYear());
        stmt.setInt(param++, sqHeader.getWeek());
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        return(param);
    }
    
    /**
     * Fills the variation columns of this header's SQSETINCIRCULATION rows against the most recent
     * other header of the same business unit and type. Without an earlier header, every variation
     * equals the current value. Every step's errors go to ExceptionHandlerServer instead of
     * propagating.
     */
    private void updateVariationSQSetsInCirculation(Transaction trans, StatusQuoHeader sqHeader, boolean sqSetOnWearerLevel)
            throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null, stmtCurrAndPrev = null, stmtPrev = null, stmtCurr = null, stmtUpd = null;
        ResultSet rs = null, rsCurrAndPrev = null, rsPrev = null, rsCurr = null;
        SQSetInCirculation sq = new SQSetInCirculation();
        boolean oldSQHeaderFound = false;
        long oldSQHeaderID = 0;
        
        try
        {
            // Prepared once and reused for both the current-and-previous pass and the current-only
            // pass. Parameter order is the six variation columns, the two rent-stop variations,
            // user, timestamp, then the row id.
            stmtUpd = conn.prepareStatement("update SQSETINCIRCULATION \tset  VARIATIONEMPLOYMENTSCHARGE\t = ?,  \t\t\t VARIATIONEMPLOYMENTSFREE\t  = ?,   \t\t\t VARIATIONMAXINV\t  = ? , \t\t\t VARIATIONTOTALCIRCINV\t  = ?,   \t\t\t VARIATIONFREEMAXINV\t  = ?,  \t\t\t VARIATIONFREECIRCINV\t  = ?,         variationemplcustrentstop = ?,       variationemploymentsrentstop = ?,       systemuser_id = ?, timestamp = ? \twhere SQSETINCIRCULATION_ID = ?");
            
            // search previous SQHeader based on business unit and SQ date
            stmt = conn.prepareStatement("select x.statusquoheader_id from statusquoheader x " +
                    "\twhere x.statusquoheader_id != ? and " +
                    "\t\t\t\tx.processbusinessunit_id = ? and  " + (checkInvoicedBU ? 
                        " x.invoicebusinessunit_id = ? and  " : "") +
                    "\t\t\t\tx.statusquotype = ? " +
                    "\torder by x.statusquodate desc");
            stmt.setLong(1, sqHeader.getID());
            stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
            int idx = 3;
            if (checkInvoicedBU)
            {
                // Falls back to the process business unit when no invoice unit is set, so the
                // filter never binds null.
                stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit() != null
                        ? sqHeader.getInvoiceBusinessUnit().getID() : sqHeader.getProcessBusinessUnit().getID());
            }
            stmt.setInt(idx++, sqHeader.getStatusQuoType());
            rs = stmt.executeQuery();
            
            oldSQHeaderFound = false;
            try
            {
                // Only the first row is used; ordering by date descending makes it the latest
                // earlier header. An empty result is turned into ExhaustedResultSetException and
                // swallowed, leaving oldSQHeaderFound false.
                if (rs.next())
                {
                    oldSQHeaderID = rs.getLong(1);
                    oldSQHeaderFound = true;
                }
                else
                {
                    throw new ExhaustedResultSetException("No Old SQHeader Found");
                }
            }
            catch (ExhaustedResultSetException erse)
            {
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
            
            // change and create SQSetInCirculation
            if ( oldSQHeaderFound )
            {
                // Three queries: rows present in both headers, rows only in the previous one, and
                // rows only in the current one. Column 1 of the first and third is the row id,
                // columns 2 to 9 the eight variations in update order.
                stmtCurrAndPrev = prepareVariationSQSetsCurrentAndPrevious(conn, sqSetOnWearerLevel);
                stmtPrev = prepareVariationSQSetsPrevious(conn, sqSetOnWearerLevel);
                stmtCurr = prepareVariationSQSetsCurrent(conn, sqSetOnWearerLevel);
                
                // Current header first, then old, here and for stmtCurr; stmtPrev below takes them
                // the other way round.
                stmtCurrAndPrev.setLong(1, sqHeader.getID());
                stmtCurrAndPrev.setLong(2, oldSQHeaderID);
                rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
                try
                {
                    while(rsCurrAndPrev.next())
                    {
                        stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
                        stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
                        stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
                        stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
                        stmtUpd.setLong(5, rsCurrAndPrev.getLong(6));
                        stmtUpd.setLong(6, rsCurrAndPrev.getLong(7));
                        stmtUpd.setLong(7, rsCurrAndPrev.getLong(8));
                        stmtUpd.setLong(8, rsCurrAndPrev.getLong(9));
                        stmtUpd.setLong(9, trans.getSysUserID());
                        stmtUpd.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
                        stmtUpd.setLong(11, rsCurrAndPrev.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }
                catch (Exception e2)
                {
                    ExceptionHandlerServer.handle(e2);
                }
                
                stmtPrev.setLong(1, oldSQHeaderID);
                stmtPrev.setLong(2, sqHeader.getID());
                rsPrev = stmtPrev.executeQuery();
                try
                {
                    while(rsPrev.next())
                    {
                        // The same sq object is reused per row; loadInfo overwrites it, so every
                        // field must be reset before createInfo.
                        sq.setID(rsPrev.getLong(1));
                        pdSQSetsInCirculation.loadInfo(trans, sq);
                        // A row that vanished since the previous status quo is copied onto the new
                        // header with all counts zero and each variation the negated old count,
                        // e.g. old max inventory 12 gives variation -12.
                        sq.setStatusQuoHeader(sqHeader);
                        sq.setVariationEmploymentsCharge(-sq.getNumberEmploymentsCharge());
                        sq.setNumberEmploymentsCharge(0);
                        sq.setVariationEmploymentsFree(-sq.getNumberEmploymentsFree());
                        sq.setNumberEmploymentsFree(0);
                        sq.setVariationMaxInv(-sq.getMaxInv());
                        sq.setMaxInv(0);
                        sq.setVariationFreeMaxInv(-sq.getFreeMaxInv());
                        sq.setFreeMaxInv(0);
                        sq.setVariationFreeCircInv(-sq.getFreeCircInv());
                        sq.setFreeCircInv(0);
                        sq.setVariationTotalCircInv(-sq.getTotalCircInv());
                        sq.setTotalCircInv(0);
                        sq.setVariationEmplCustRentStop(-sq.getNumberEmplCustRentStop());
                        sq.setNumberEmplCustRentStop(0);
                        sq.setVariationEmploymentsRentStop(-sq.getNumberEmploymentsRentStop());
                        sq.setNumberEmploymentsRentStop(0);
                        pdSQSetsInCirculation.createInfo(trans, sq);
                    }
                }
                catch (ExhaustedResultSetException erse)
                {
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
                
                stmtCurr.setLong(1, sqHeader.getID());
                stmtCurr.setLong(2, oldSQHeaderID);
                rsCurr = stmtCurr.executeQuery();
                try
                {
                    while(rsCurr.next())
                    {
                        stmtUpd.setLong(1, rsCurr.getLong(2));
                        stmtUpd.setLong(2, rsCurr.getLong(3));
                        stmtUpd.setLong(3, rsCurr.getLong(4));
                        stmtUpd.setLong(4, rsCurr.getLong(5));
                        stmtUpd.setLong(5, rsCurr.getLong(6));
                        stmtUpd.setLong(6, rsCurr.getLong(7));
                        stmtUpd.setLong(7, rsCurr.getLong(8));
                        stmtUpd.setLong(8, rsCurr.getLong(9));
                        stmtUpd.setLong(9, trans.getSysUserID());
                        stmtUpd.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
                        stmtUpd.setLong(11, rsCurr.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
            }
            // no previous SQ found, so the variations are the current values
            else
            {
                // With no previous header there is nothing to subtract from, so the variation is
                // the full current count, e.g. 7 chargeable employments gives variation 7.
                stmtCurr = conn.prepareStatement("select sqsetincirculation_id from sqsetincirculation " +
                 " where statusquoheader_id = ?");
                stmtCurr.setLong(1, sqHeader.getID());
                rsCurr = stmtCurr.executeQuery();
                try
                {
                    while(rsCurr.next())
                    {
                        sq.setID(rsCurr.getLong(1));
                        pdSQSetsInCirculation.loadInfo(trans, sq);
                  
                        sq.setVariationEmploymentsCharge(sq.getNumberEmploymentsCharge());
                        sq.setVariationEmploymentsFree(sq.getNumberEmploymentsFree());
                        sq.setVariationMaxInv(sq.getMaxInv());
                        sq.setVariationFreeMaxInv(sq.getFreeMaxInv());
                        sq.setVariationFreeCircInv(sq.getFreeCircInv());
                        sq.setVariationTotalCircInv(sq.getTotalCircInv());
                        sq.setVariationEmplCustRentStop(sq.getNumberEmplCustRentStop());
                        sq.setVariationEmploymentsRentStop(sq.getNumberEmploymentsRentStop());

                        pdSQSetsInCirculation.storeInfo(trans, sq);
                        
                    }
                }
                catch (ExhaustedResultSetException erse)
                {
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        catch (Exception e)
        {
           ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Any close error is ignored so one failure does not stop the others, and the
            // exception from the main block is not replaced.
            try
            {
                DbUtils.close(rs);
                if (rsCurrAndPrev != null) rsCurrAndPrev.close();
                if (rsPrev != null) rsPrev.close();
                if (rsCurr != null) rsCurr.close();
                DbUtils.close(stmt);
                if (stmtUpd != null) stmtUpd.close();
                if (stmtCurrAndPrev != null) stmtCurrAndPrev.close();
                if (stmtPrev != null) stmtPrev.close();
                if (stmtCurr != null) stmtCurr.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Runs the database procedure that builds the status quo items for a header and stores the id
     * it returns on sqHeader. Returns false on failure after writing the message to both logs with
     * level 3.
     */
    private boolean createSQItemsInCirculation(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
            ScheduledProcessLogFile logFailed, boolean sqOnWearerLevel, boolean invoiceReplacements, boolean invoiceSubstitutes, Plant plant, boolean isPLSQLProcedure)
            throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        java.sql.CallableStatement stmt = null;
        boolean returnValue = true;
        boolean useRentOnStock = false;
        // Each module or setting lookup is isolated: a failure is only logged and leaves the
        // default (false or 0), so the procedure still runs with that option off.
        try
        {
            useRentOnStock = AppServer.getInstance().hasModule(plant.getCode(), "RENTONSTOCK");
        }
        catch (Exception e)
        {
             ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        int inactivePLPC = 0;
        try
        {
            inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        boolean useRentBasedOnReturnWeeks = false;
        try
        {
            useRentBasedOnReturnWeeks = AppServer.getInstance().hasModule(plant.getCode(), "RENTBASEDONRETURNWEEKS");
        }
        catch (Exception e)
        {
             ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        boolean settlementActive = false;
        try
        {
            settlementActive = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        boolean chargeReplacedProduct = false;
        try
        {
            chargeReplacedProduct = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEREPLACEDPRODUCT");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGEREPLACEDPRODUCT");
        }
        
        try
        {
            // Twenty placeholders; the first is the output id, the rest positional inputs.
            // Booleans are passed as 1 or 0 since the procedure takes numbers.
            stmt = conn.prepareCall("{call PACK_SQItemsInCirculation.createSQItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            stmt.registerOutParameter(1, java.sql.Types.INTEGER);
            stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
            // Without checkInvoicedBU the process unit is sent as the invoice unit as well; with
            // it, getInvoiceBusinessUnit must be non-null, unlike the fallback used in
            // updateVariationSQSetsInCirculation.
            if (!checkInvoicedBU)
            {
                stmt.setLong(3, sqHeader.getProcessBusinessUnit().getID());
            }
            else
            {
                stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(4, sqHeader.getStatusQuoDate());
            stmt.setInt(5, sqHeader.getYear());
            stmt.setInt(6, sqHeader.getWeek());
            stmt.setInt(7, sqHeader.getMonth());
            stmt.setInt(8, sqHeader.getSubType());
            stmt.setLong(9, trans.getSysUserID());
            stmt.setInt(10, (checkInvoicedBU ? 1 : 0));
            stmt.setInt(11, (useRentOnStock ? 1 : 0));
            stmt.setInt(12, inactivePLPC);
            stmt.setLong(13, plant.getID());
            stmt.setLong(14, (invoiceReplacements ? 1 : 0));
            stmt.setLong(15, (invoiceSubstitutes ? 1 : 0));
            stmt.setLong(16, (sqOnWearerLevel ? 1 : 0));
            stmt.setLong(17, (useRentBasedOnReturnWeeks ? 1 : 0));
            stmt.setLong(18, (settlementActive ? 1 : 0));
            stmt.setLong(19, (chargeReplacedProduct ? 1 : 0));
            // 0 is sent when no log process job is attached.
            stmt.setLong(20, sqHeader.getAbsLogProcessJob() != null ? sqHeader.getAbsLogProcessJob().getID() : 0);
            stmt.execute();
            // Overwrites the header id with the one produced by the procedure; later variation
            // work uses sqHeader.getID() and therefore depends on this.
            sqHeader.setID(stmt.getLong(1));
        }
        catch (Exception e)
        {
            returnValue = false;
            logOk.addMessageLinePlusNewLine(e.getMessage(), 3);
            logFailed.addMessageLinePlusNewLine(e.getMessage(), 3);
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
        return(returnValue);
    }
}
