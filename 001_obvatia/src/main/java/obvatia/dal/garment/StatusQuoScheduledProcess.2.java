package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDProcess;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusQuoScheduledProcess extends MethodObject
{
    ABSResourceBundle res = null;

    private Session session;
    private IPDStatusQuoHeader pdStatusQuoHeader;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDProcess pdProcess;
    private int debugLevel;
    private String plantCode = "";
    private long sizeStarID = -1L;
    private String[] descriptionSQ = new String[17];

    // Which extension is used
    private int commissionExtension;

    // Items in circulation SQ run as DBA
    boolean sqItemsInCirc_DBA = false;

    /**
     * Does the status quo of a plant process for all process/invoice business unit pairs of the plant.
     *
     * @param runFromInvoiceGeneration: Indicates whether method is called from Invoice Generation
     * @param customerID: passed on to the lease status quo
     * @throws ServerArchipelException
     */
    private void runSQ(Transaction trans, PlantProcess plantprocess, ScheduledProcessLogFile logOk, ScheduledProcessLogFile
            logFailed, boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC= null;

        ResultSet rs = null;

        // The status quo is dated on the plant process's last run time, not on the current time.
        // The same date is used for the existence check, the header and the summaries.
        Date sqDate = new Date(plantprocess.getLastRun().getTime());
        int sqType = 1;
        StatusQuoHeader sqHeader = null;
        // This is the lower bound used when no earlier run is found. It is replaced only for type
        // 4 (when process and invoice unit are the same) and for type 8. It is not reset between
        // unit pairs, so a date found for one pair stays in use for the following pairs.
        Timestamp prevRunDate = new Timestamp(ABSUtil.getDateFromYearMonthDay(1900, 1, 1).getTime());

        BusinessUnit processBU = null;
        BusinessUnit invoiceBU = null;

        int countSQResidualValueOK = 0;
        int countSQResidualValueFailed = 0;
        long countSQLeaseCirc = 0;
        long countSQLeaseStock = 0;
        long countSQLeaseChangedCO = 0;
        long countSQLeasePrice = 0;
        long countSQStockChargeCustomerOwned = 0;
        long countSQStockChargeLease = 0;

        // This is looked up on every call and stored in the field, so it reflects the current size
        // definition data.
        sizeStarID = pdSizeDefinition.getSizeStarID(trans);

        // Description
        fillDescriptionSQ(pdProcess.getCollection(trans, null), descriptionSQ);

        // Find out which process was called
        switch ((int) plantprocess.getProcess().getID())
        {
            case 1:
                sqType = 1;
                break;
            case 2:
                sqType = 2;
                break;
            case 3:
                sqType = 3;
                break;
            case 4:
                sqType = 4;
                break;
            case 5:
                sqType = -5;
                break;
            case 6:
                sqType = 7;
                break;
            case 7:
                sqType = 13;
                break;
            case 88:
                sqType = 16;
                break;
            case 51:
                sqType = 12;
                break;
            case 23:
                sqType = 5;
                break;
            case 24:
                sqType = 6;
                break;
            case 36:
                sqType = 9;
                break;
            case 30:
                sqType = 8;
                break;
            case 89: // Items in circulation as DBA
                sqType = 1;
                // This field is never set back to false in this method. Once process 89 has run on
                // this object, later type 1 runs through the same instance also take the DBA path.
                sqItemsInCirc_DBA = true;
                break;
            case 38:
                sqType = 11;
                break;
            case 39:
                sqType = 10;
                break;
            case 71:
                sqType = 14;
                break;
            case 72:
                sqType = 15;
                break;
            case 124:
                sqType = 1000;
                break;
        }

        // On wearer level
        boolean sqOnWearerLevel = false;
        // Each optional setting below is read in its own try block. A failed read is reported but
        // not rethrown, so the setting keeps its default of false or 0 and the run continues.
        try
        {
            sqOnWearerLevel = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "SQONWEARERLEVEL");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "SQONWEARERLEVEL" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // SetOnWearerLevel
        boolean sqSetOnWearerLevel = false;
        try
        {
            sqSetOnWearerLevel = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "SQSETONWEARERLEVEL");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "SQSETONWEARERLEVEL" + " " + res.getString("systemsetting_"), false, true, session, null);
        }
        // Set compressed on size
        boolean sqCompressedOnSize = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "SQSETCOMPRESSSIZES");

        // Replacements
        boolean invoiceReplacements = false;
        try
        {
            invoiceReplacements = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "INVOICEREPLACEMENTS");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "INVOICEREPLACEMENTS" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Freeze Residual Value
        boolean sqFreezeResidualValue = false;
        try
        {
            sqFreezeResidualValue = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "FREEZERESVALUEQUITWEARER");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "FREEZERESVALUEQUITWEARER" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Debug Level
        debugLevel = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEBUG_LEVEL");

        // Substitutes
        boolean invoiceSubstitutes = false;
        try
        {
            invoiceSubstitutes = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "INVOICESUBSTITUTES");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "INVOICESUBSTITUTES" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Keep SQInfo
        int keepSQInfo = 0;
        try
        {
            keepSQInfo = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "KEEPSQINFO");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "KEEPSQINFO"
                    + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Detailed Keep SQInfo
        int keepDetailedSQInfo = 0;
        try
        {
            keepDetailedSQInfo = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "KEEPDETAILEDSQINFO");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "KEEPDETAILEDSQINFO" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Update Weekincirculation when Cogchg/week is mixed with max cogchg and week=max
        boolean updateWICW = (AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "CHARGEWASHCOGCHG/WEEK") &&
                AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "CHANGESWEEKRELATEDTOMAX") == 2);

        // Charge lockers in use
        int chargeLockersInUse = 0;
        try
        {
            chargeLockersInUse = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "CHARGELOCKERSINUSE");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "CHARGELOCKERSINUSE" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Loop over all process/invoiceBU pairs for a Plant
        boolean atLeastOneSQWasRun = false;

        try
        {
            // Compress
            if (sqType == 10 ||
                    sqType == 11)
            {

                switch (sqType)
                {
                    // Compress sets and items.
                    case 10:

                        // Compression runs for argument 1 and then for argument 2, in that order,
                        // with the same detailed-info setting.
                        compressSQItemsAndSetsInCirculation(trans, 1, logOk, logFailed, keepDetailedSQInfo);

                        compressSQItemsAndSetsInCirculation(trans, 2, logOk, logFailed, keepDetailedSQInfo);

                        break;

                    case 11:

                        // Clean up, keep some info.
                        cleanUpSQ(trans, logOk, logFailed, keepSQInfo);

                        break;
                }
            }
            else if (sqType != 16)
            {

                // Reset the circulation totals of the plant's products
                if (sqType == 1 || sqType == 14)
                {
                    String updTPPCNoMixedChgs1 =
                            "update productlistpercustomer plpc\n" +
                                    "set plpc.totalincirculation = 0, plpc.totalincirculationcharged = 0\n" +
                                    "   where 2 = (select p.typeofmerchandise\n" +
                                    "              from product p\n" +
                                    "             where plpc.product_id = p.product_id)\n" +
                                    "   and exists (select 1 \n" +
                                    "from product p, productgroup pg, customeractivities ca, businessunit bu\n" +
                                    "where p.product_id = plpc.product_id\n" +
                                    "and pg.productgroup_id = p.productgroup_id\n" +
                                    "and pg.activity_id = ca.activity_id\n" +
                                    "and ca.customer_id = plpc.customer_id\n" +
                                    "and ca.processbusinessunit_id = bu.businessunit_id\n" +
                                    "and bu.plant_id = ? )";

                    stmtPLPC = conn.prepareStatement(updTPPCNoMixedChgs1);
                    stmtPLPC.setLong(1, plantprocess.getPlant().getID());
                }


                // Pairs are selected through the process unit's plant, so an invoice unit of
                // another plant can appear. Distinct stops a pair that several customers share
                // from being processed twice.
                String strSQL =
                        "select distinct a.processbusinessunit_id, a.invoicebusinessunit_id, b.code, c.code  " +
                                "from customeractivities a, businessunit b, businessunit c  " +
                                "where a.processbusinessunit_id = b.businessunit_id and        a.invoicebusinessunit_id = c.businessunit_id and        b.plant_id = ?";

                stmt = conn.prepareStatement(strSQL);
                stmt.setLong(1, plantprocess.getPlant().getID());

                rs = stmt.executeQuery();

                boolean first = true; // Only first time !
                while (rs.next())
                {
                    processBU = new BusinessUnit(rs.getLong(1));
                    invoiceBU = new BusinessUnit(rs.getLong(2));
                    processBU.setCode(rs.getString(3));
                    invoiceBU.setCode(rs.getString(4));

                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_BU") + " " + processBU.getCode() + "/" + invoiceBU.getCode());

                    long sqHeaderID = -1;

                    // Check existence.
                    if (sqType == 1 ||
                            sqType == 7 ||
                            sqType == 14 ||
                            sqType == 15)
                    {
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(trans, plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()), plantprocess.getFrequency(),
                                sqType, invoiceBU.getID(), processBU.getID(), -1L, -2L);
                    }
                    else
                    {
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(trans, plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()), plantprocess.getFrequency(),
                                sqType, invoiceBU.getID(), processBU.getID());
                    }

                    // Set date for quantity SQ.
                    if (sqType == 4 && processBU.getID() == invoiceBU.getID())
                    {
                        try
                        {
                            Timestamp timestamp = getPreviousSQRun(trans, processBU.getID(), invoiceBU.getID(), sqType);
                            if (timestamp != null)
                                prevRunDate = timestamp;
                        }
                        catch (Exception e)
                        {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // Dateprev. for On Site Inventory
                    if (sqType == 8)
                    {
                        try
                        {
                            Timestamp timestamp = getPreviousSQRun(trans, processBU.getID(), invoiceBU.getID(), sqType);
                            if (timestamp != null)
                                prevRunDate = timestamp;
                        }
                        catch (Exception e)
                        {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // By default, save SQ header. Depending on SQ type
                    // and settings below, set it true or false.
                    boolean save = true;

                    if (sqType == -5 ||
                            sqType == 13 ||
                            (sqType == 1 && sqItemsInCirc_DBA) ||
                            sqType == 1000)
                    {
                        save = false;
                    }

                    // Load the existing statusquoheader.
                    if (sqHeaderID > -1 && (sqType == 1 ||
                            sqType == 7 ||
                            sqType == 14 ||
                            sqType == 15)
                    )
                    {
                        sqHeader = new StatusQuoHeader(sqHeaderID);
                        pdStatusQuoHeader.loadInfo(trans, sqHeader);
                    }

                    // Statusquoheader already exists.
                    if ((sqType == 5 && sqHeaderID > -1) ||
                            (
                                    (sqType == 1 ||
                                            sqType == 7 ||
                                            sqType == 14 ||
                                            sqType == 15
                                    ) && sqHeaderID > -1))
                    {
                        if (sqType == 5)
                        {
                            sqHeader = new StatusQuoHeader(sqHeaderID);
                            pdStatusQuoHeader.loadInfo(trans, sqHeader);
                        }

                        if (sqType != 5)
                        {
                            // Types 1 and 7 move from sub type 1 to 2, and types 14 and 15 move
                            // from sub type 0 to 2. No data is recreated, and the pair is skipped.
                            if ((sqType == 1 ||
                                    sqType == 7) && (sqHeader.getSubType() == 1))
                            {
                                sqHeader.setSubType(2);
                                pdStatusQuoHeader.store(trans, sqHeader);
                                continue;
                            }
                            else if (
                                    (sqType == 14 ||
                                            sqType == 15) && sqHeader.getSubType() == 0)
                            {
                                sqHeader.setSubType(2);
                                pdStatusQuoHeader.store(trans, sqHeader);
                                continue;
                            }
                            else
                            {
                                logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                                continue;
                            }
                        }
                    }
                    else
                    {
                        // For all other types, any existing header means this pair has already
                        // been done for this date.
                        if (sqHeaderID > -1)
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }
                        // Try to create statusquoheader.
                        try
                        {
                            // No statusquoheader for residual value history
                            if ((sqType != 1000))
                            {
                                // Normal items in circulation and type 14 always store their
                                // header. Other types pass save, so the DBA items run gets an
                                // unsaved header.
                                if (
                                        (sqType == 1 && !sqItemsInCirc_DBA) ||
                                                sqType == 14)
                                    sqHeader = createSQHeader(trans, processBU, invoiceBU, sqType, sqDate, true, plantprocess.getAbsLogProcessJob());
                                else
                                    sqHeader = createSQHeader(trans, processBU, invoiceBU, sqType, sqDate, save, plantprocess.getAbsLogProcessJob());
                            }
                        }
                        catch (UniqueConstrainedException uce)
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }
                    }

                    // Reset the circulation totals once, before the first SQ is done.
                    if (first)
                    {
                        if (sqType == 1 || sqType == 14)
                        {
                            stmtPLPC.executeUpdate();
                            stmtPLPC.close();
                            trans.commit();
                            first = false;
                        }
                    }

                    // Do the SQ
                    switch (sqType)
                    {
                        case -5:
                            // The residual value run is refused when the history module is
                            // present, and the history run (1000) requires it, so only one of the
                            // two works on a plant. plantCode holds the plant code only after a
                            // type 7 summary has run on this object.
                            if (AppServer.getInstance().hasModule(plantCode, "RESIDUALVALUEHISTORY"))
                            {
                                logFailed.addMessageLinePlusNewLine(res.getString("msgRESIDUALVALUEHISTORYModule"));
                                break;
                            }

                            writeLogSQResidualValueBegin(logOk, sqHeader);
                            int[] result = runSQResidualValue(trans, sqHeader, logOk, sqFreezeResidualValue, plantprocess);
                            countSQResidualValueOK += result[0];
                            countSQResidualValueFailed += result[1];
                            break;

                        case 1:
                        case 14:

                            if (sqItemsInCirc_DBA)
                                createSQItemsInCirculation(trans, sqHeader, logOk, logFailed, sqOnWearerLevel, invoiceReplacements, invoiceSubstitutes, plantprocess.getPlant(), true);
                            else
                                createSQItemsInCirculation(trans, sqHeader, logOk, logFailed, sqOnWearerLevel, invoiceReplacements, invoiceSubstitutes, plantprocess.getPlant());

                            // The variation update reads the rows created just above, so it must
                            // come after the create call.
                            updateVariationSQItemsInCirculation(trans, sqHeader);

                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));

                            break;

                        case 2:
                            createSQSetsInCirculation(trans, sqHeader, logOk, logFailed, sqSetOnWearerLevel, sqCompressedOnSize, updateWICW, plantprocess.getPlant());
                            updateVariationSQSetsInCirculation(trans, sqHeader, sqSetOnWearerLevel);
                            break;

                        case 3:
                            createSQWearer(trans, sqHeader, chargeLockersInUse, logOk, logFailed);
                            updateVariationSQWearer(trans, sqHeader);
                            break;

                        case 4:
                            createSQQuantity(trans, sqHeader, logOk, logFailed, prevRunDate);
                            break;

                        case 5:
                            // Results are indexed as circulation, stock, changed customer owned
                            // and price. They add up across all pairs for the lease summary.
                            long[] resultLease = createSQLease(trans, sqHeader, logOk, logFailed, runFromInvoiceGeneration, customerID);
                            countSQLeaseCirc += resultLease[0];
                            countSQLeaseStock += resultLease[1];
                            countSQLeaseChangedCO += resultLease[2];
                            countSQLeasePrice += resultLease[3];
                            break;

                        case 6:
                            long[] resultStockCharge = createSQStockCharge(trans, sqHeader, logOk, logFailed);
                            countSQStockChargeCustomerOwned += resultStockCharge[0];
                            countSQStockChargeLease += resultStockCharge[1];
                            break;

                        case 7:
                        case 15:
                            createSQMatsInCirculation(trans, plantprocess.getPlant(), sqHeader, logOk, logFailed);
                            updateVariationSQMatsInCirculation(trans, sqHeader);
                            break;

                        case 8:
                            // A date is passed containing the date of the last run of SQ
                            updateSQOnSiteInventory(trans, sqHeader, new Date(prevRunDate.getTime()));
                            break;

                        case 9:
                            createSQCostsPBA(trans, sqHeader, logOk, logFailed);
                            break;

                        case 12:
                            // Commission extension 0 selects the basic commission status quo. Any
                            // other value selects the extension.
                            if (commissionExtension == 0)
                                createSQCommission(trans, sqHeader, logOk, logFailed);
                            else
                                createSQCommissionExtension(trans, sqHeader, logOk, logFailed);
                            break;

                        case 13:
                            createSQMaxItemsInCirculation(trans, sqHeader, logOk, logFailed);
                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                            break;

                        case 1000:
                            if (!AppServer.getInstance().hasModule(plantCode, "RESIDUALVALUEHISTORY"))
                            {
                                logFailed.addMessageLinePlusNewLine(res.getString("msgNoRESIDUALVALUEHISTORYModule"));
                                break;
                            }

                            runSQResidualValueHistory(trans, sqHeader, logOk, logFailed,
                                    plantprocess.getAbsLogProcessJob().getID());

                            break;
                    }

                    if (save)
                    {
                        // Delete Statusquo Header if no data was writen to disk.
                        if (!deleteSQHeader(trans, sqHeader))
                        {
                            // Update Statusquo Header
                            updateSQHeader(trans, sqHeader);

                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                        }
                        else
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_no_data"), 2);

                        logOk.addMessageLinePlusNewLine("");
                    }

                }

                // Write summaries to log.
                if (atLeastOneSQWasRun)
                {
                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_summary"));
                    logOk.addMessageLinePlusNewLine("");

                    switch (sqType)
                    {
                        case -5:
                            writeLogSQResidualValueEnd(logOk, countSQResidualValueOK, countSQResidualValueFailed);
                            break;

                        case 1:
                            writeLogSQItemsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 2:
                            writeLogSQSetsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 3:
                            writeLogSQWearer(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 4:
                            writeLogSQQuantity(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 5:
                            writeLogSQLease(logOk, countSQLeaseCirc, countSQLeaseStock, countSQLeaseChangedCO, countSQLeasePrice);
                            break;

                        case 6:
                            writeLogSQStockCharge(logOk, countSQStockChargeCustomerOwned, countSQStockChargeLease);
                            break;

                        case 7:
                            // This is the only place plantCode is set in this method.
                            plantCode = plantprocess.getPlant().getCode();
                            writeLogSQMatsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 9:
                            writeLogSQCostsPBA(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 13:
                            writeLogSQMaxItemsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;
                    }
                }
            }
            else
            {
                // Fill the AR aging for every business unit of the plant
                ArrayList businessUnits = pdBusinessUnit.getAllBusinessUnitsOfPlant(trans, plantprocess.getPlant().getID());
                if (businessUnits != null && businessUnits.size() != 0)
                {
                    Iterator it = businessUnits.iterator();
                    while (it.hasNext())
                    {
                        BusinessUnit bu = (BusinessUnit) it.next();
                        processBU = bu;
                        invoiceBU = bu;

                        logOk.addMessageLinePlusNewLine("");
                        logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_BU") + " " + processBU.getCode() + "/" + invoiceBU.getCode());

                        long sqHeaderID = -1;
                        // This lookup result is replaced by the created header's ID below. An
                        // earlier run is detected only through the unique constraint during header
                        // creation.
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(trans, plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()), plantprocess.getFrequency(),
                                sqType, invoiceBU.getID(), processBU.getID(), -1L, -2L);

                        try
                        {
                            sqHeader = createSQHeader(trans, processBU, invoiceBU, sqType, sqDate, true, plantprocess.getAbsLogProcessJob());
                        }
                        catch (UniqueConstrainedException uce)
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }

                        sqHeaderID = sqHeader.getID();
                        // The aging procedure gets the header, the transaction's system user and
                        // the process job ID, and it commits per unit. Units done before a failure
                        // stay committed.
                        if (sqHeaderID > 0)
                        {
                            CallableStatement stmtARAging = null;
                            try
                            {
                                stmtARAging = conn.prepareCall("{call FILLSQARAGING(?, ?, ?)}");
                                stmtARAging.setLong(1, sqHeaderID);
                                long sysUserID = trans.getSysUserID();
                                stmtARAging.setLong(2, sysUserID);
                                stmtARAging.setLong(3, plantprocess.getAbsLogProcessJob().getID());
                                stmtARAging.execute();
                                trans.commit();
                            }
                            finally
                            {
                                if (stmtARAging != null)
                                    stmtARAging.close();
                            }
                        }
                    }
                }
                else
                {
                    // With no business units, the message goes to both logs, and nothing is
                    // created.
                    logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
                }
            }

        }
        catch (Exception ex)
        {
            // Log exception
            if (logFailed != null && processBU != null && invoiceBU != null)
            {
                logOk.addMessageLinePlusNewLine(res.getString("msgSQ_2") + " " + processBU.getID() + "/" + invoiceBU.getID() + "/" + sqDate, 3);
                logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_2") + " " + processBU.getID() + "/" + invoiceBU.getID() + "/" + sqDate, 3);
            }

            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");

            // Rollback transaction
            trans.rollback();

            // Only ServerArchipelException reaches the caller. Any other exception is logged, then
            // ends the method normally after the rollback.
            if (ex instanceof ServerArchipelException)
            {
                ServerArchipelException sae = (ServerArchipelException) ex;
                throw sae;
            }
        }
        finally
        {
            try
            {
                // This runs on every path. Closing stmtPLPC again after the close following its
                // update is allowed by JDBC.
                DbUtils.close(rs, stmt);
                if (stmtPLPC != null)
                    stmtPLPC.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
}
