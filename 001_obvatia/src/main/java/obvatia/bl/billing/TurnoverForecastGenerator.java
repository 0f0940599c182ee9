/*
 * Computes weekly turnover forecasts by running the inherited invoice calculation for each
 * customer of a business unit and storing the resulting amounts per turnover group as forecast
 * headers and details. There are two entry points: one works through every business unit of a
 * plant, and one handles a single business unit chosen from a dialog. Both open four log files,
 * reset the inherited counters, load plant and country data into inherited fields, and then call
 * the shared overload. The shared overload builds one header per week, loops customers times weeks
 * and commits after each week. Each entry point's finally block reports the counters, ends the
 * logs and releases the transaction.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Reuses the InvoiceGenerator machinery, including its log helpers, counters, data access fields
 * and processCustomer, to calculate amounts without changing the week-by-week calculation itself.
 */
public class TurnoverForecastGenerator extends InvoiceGenerator
{
    /**
     * Separators used to line up label and value columns in the log messages; POINTS is a colon.
     */
    public static final String SPACE = " ";
    public static final String TAB = "\t";
    public static final String POINTS = ":";
    public static final String COMMA = ",";
    
    /**
     * Persistence object through which forecast headers and details are read, removed, created and
     * stored for a business unit and week range.
     */
    private IPDTurnoverForecastHeader pdTurnoverForecastHeader;
    
    /**
     * Turns off the inherited sqOnWearerLevel and hasUnderUse flags; hasUnderUse is recalculated
     * for each business unit when the shared overload runs.
     */
    public TurnoverForecastGenerator(Session session) throws ServerArchipelException
    {
        super(session);
        
        PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
        
        super.sqOnWearerLevel = false;
        super.hasUnderUse = false;
    }
           
    
    /**
     * Plant-level entry point. It uses a progress proxy built with a null callback, so output goes
     * only to the logs. When absLogProcessJob is null, the log job ID stays -1.
     */
    public void generateTurnoverForecast(Plant plant, 
                                         Date         forecastDate, 
                                         int          year, 
                                         int          fromWeekNo, 
                                         int          toWeekNo, 
                                         boolean      skip,
                                         AbsLogProcessJob absLogProcessJob) throws ServerArchipelException
    {
        Transaction   trans   = null;
        
        PROCESSING_FILE_NAME = "GenerateTurnoverForecast";        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(null);
        File fileLogMissingPrices   = null;
        File fileLogNotProcessedNotes = null;
        ScheduledProcessLogFile logProcessing   = null;
        ScheduledProcessLogFile logMissingPrices   = null;
        ScheduledProcessLogFile logNotProcessedNotes = null;
        ScheduledProcessLogFile logNotClosedBatches = null;
        
        try
        {
            long absLogProcessJobID = -1;
            if(absLogProcessJob != null)
            {
              absLogProcessJobID = absLogProcessJob.getID();
            }
            // The processing log is created first so that the range lines and any error caught
            // below have somewhere to go.
            logProcessing = createLogFileForInvoice("processes", PROCESSING_FILE_NAME, absLogProcessJobID);

            showMessage(proxyPL, logProcessing, res.getString("Year")+SPACE+TAB+TAB+POINTS+SPACE+ year);
            showMessage(proxyPL, logProcessing, res.getString("From_Week")+SPACE+TAB+TAB+POINTS+SPACE+ fromWeekNo);
            showMessage(proxyPL, logProcessing, res.getString("To_Week")+SPACE+TAB+TAB+POINTS+SPACE+ toWeekNo);

            logMissingPrices = createLogFileForInvoice("processes", MISSING_PRICE_FILE_NAME, absLogProcessJobID);
            initLogMissingPrices(logMissingPrices);
            
            logNotProcessedNotes = createLogFileForInvoice("processes", NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
            initLogNotProcessedNotes(logNotProcessedNotes);
            
            logNotClosedBatches = createLogFileForInvoice("processes", NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
            initLogNotClosedBatches(logNotClosedBatches);
            
            // These counters are inherited fields that persist across runs, so they are reset here
            // before any processing; the finally block reports whatever they reach.
            noOfMissingPrices = 0;
            noOfNotProcessedNotes = 0;
            noOfNotClosedBatches = 0;

            trans         = TransactionManager.getInstance().getTransaction(session);

            // Takes the first day of week toWeekNo and adds 6 days to get the last day of that
            // week. For example, with a Sunday week start, the Sunday of week 10 becomes the
            // following Saturday. The result bounds the check for unprocessed notes.
            Date endDateCheckNotes = ABSUtil.getDateFromYearWeekDay(year, toWeekNo, Calendar.getInstance().getFirstDayOfWeek());
            endDateCheckNotes = ABSUtil.getDatePlusDays(endDateCheckNotes, 6);
            
            // Fills the inherited plant, country, language and currency fields that the invoice
            // calculation reads later.
            pdPlant.loadInfo(trans,  plant);
            plantLanguage = plant.getLanguage();
            Country plantCountry = plant.getCountry();
            pdCountry.loadInfo(trans, plantCountry);
            plantCurrency = plantCountry.getDefaultCurrency();

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("plantID", 1, plant.getID(), 9);
            ArrayList businessUnits = pdBusinessUnit.getCollection(trans, sc);
            // With no business unit found, the method returns; the finally block still runs, ends
            // the logs and releases the transaction.
            if(businessUnits == null || businessUnits.size() == 0)
            {
              return;
            }

            Iterator it = businessUnits.iterator();
            while (it.hasNext())
            {
              BusinessUnit bu = (BusinessUnit)it.next();
              // The business unit is stored in the session because checkSettings and the shared
              // overload read the current business unit and its plant from the session, not from
              // the loop variable.
              bu.setPlant(plant);
              session.setBusinessUnit(bu);
              
              showMessage(proxyPL, logProcessing, " ");
              showMessage(proxyPL, logProcessing, res.getString("Business_Unit")+SPACE+TAB+POINTS+SPACE+bu.getCode()+SPACE+bu.getDescription());
              // Settings are checked for each business unit because the credit squeeze turnover
              // group is looked up per unit. A unit that fails the check is skipped, and the loop
              // moves on to the next one.
              if(!checkSettings(proxyPL, logProcessing, trans))
              {
                continue;
              }
            
              // All business units share one transaction, the same four logs and the same
              // counters, so the totals reported in the finally block cover the whole plant.
              generateTurnoverForecast(proxyPL, trans, bu, forecastDate, year, fromWeekNo, toWeekNo, skip, logProcessing, logMissingPrices, logNotProcessedNotes, endDateCheckNotes, logNotClosedBatches);
            }
        }
        catch(ProcessCancelledException pce)
        {
            // A cancelled run ends quietly with no error line; the finally block still closes
            // everything.
            return;
        }
        catch(Exception ex)
        {
            // The exception is handled and logged here and not rethrown, so the caller returns
            // normally even though the method declares ServerArchipelException.
            ExceptionHandlerServer.handle(ex, res.getString("Turnover_forecast"), null, Locale.getDefault());
            showErrorMessage(proxyPL, logProcessing, res.getString("Error_")+ex.getMessage());
        }
        finally
        {
            // The summary is in its own try so that a failure while writing it cannot stop the
            // logs from being ended or the transaction from being released.
            try
            {
              if(noOfMissingPrices > 0)
              {
                showErrorMessage(proxyPL, logProcessing, res.getString("There_are")+SPACE+noOfMissingPrices+SPACE+res.getString("missing_prices_See")+SPACE+logMissingPrices.getLogFileName()+">");
              }
              if(noOfNotProcessedNotes > 0)
              {
                showErrorMessage(proxyPL, logProcessing, res.getString("There_are")+SPACE+noOfNotProcessedNotes+SPACE+res.getString("not_processed_notes")+SPACE+logNotProcessedNotes.getLogFileName()+">");
              }
              if(noOfNotClosedBatches > 0)
              {
                showErrorMessage(proxyPL, logProcessing, res.getString("There_are")+SPACE+noOfNotClosedBatches+SPACE+res.getString("not_cloased_batches")+SPACE+logNotClosedBatches.getLogFileName()+">");
              }
            }
            catch(Exception ex)
            {
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }

            try
            {
                // Each log is ended only if it was created, since an early failure can leave later
                // logs null.
                if (logProcessing != null)
                {
                    logProcessing.end();
                }
                if (logMissingPrices != null)
                {
                    logMissingPrices.end();
                }
                if (logNotProcessedNotes != null)
                {
                    logNotProcessedNotes.end();
                }
                if (logNotClosedBatches != null)
                {
                    logNotClosedBatches.end();
                }
            }
            catch(Exception ex)
            {
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    // --- Generate Turnover Forecast from Turnover Forecast Dialog
    public void generateTurnoverForecast(CallbackObject pl, BusinessUnit businessUnit, Date forecastDate, int year, int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog) throws ServerArchipelException
    {
        // Dialog entry point for one business unit. It reports progress to the given callback and
        // wraps the run in startProcess and endProcess. Plant data, the credit squeeze lookup and
        // the module check come from the session's current business unit, while the businessUnit
        // argument is the one logged and forecast.
        Transaction   trans   = null;

        PROCESSING_FILE_NAME = "GenerateTurnoverForecast";        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        File fileLogMissingPrices  = null;
        File fileLogNotProcessedNotes = null;
        ScheduledProcessLogFile logProcessing   = null;
        ScheduledProcessLogFile logMissingPrices   = null;
        ScheduledProcessLogFile logNotProcessedNotes = null;
        ScheduledProcessLogFile logNotClosedBatches = null;
        
        long absLogProcessJobID = -1;
        // This is read before the try, so an exception here reaches the caller without the finally
        // cleanup.
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
        
        try
        {
            proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(session);
            
            // A process job is created only when a log destination is set (above -1) and is not
            // the file destination. Its ID tags all four logs; otherwise they carry -1.
            if(settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE)
            {
              // A missing workstation or user profile is passed as -1.
              long workstation_id = session.getWorkstation() != null ? session.getWorkstation().getID() : -1;
              long systemUser_ID = session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1;
              AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(calledFromDialog,session.getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
              
              if(absLogProcessJob != null)
              {
                absLogProcessJobID = absLogProcessJob.getID();
              }
            }
            
            logProcessing = createLogFileForInvoice("processes", PROCESSING_FILE_NAME, absLogProcessJobID);
            
            showMessage(proxyPL, logProcessing, res.getString("Business_Unit")+SPACE+TAB+POINTS+SPACE+businessUnit.getCode()+SPACE+businessUnit.getDescription());
            showMessage(proxyPL, logProcessing, res.getString("Year")+SPACE+TAB+TAB+POINTS+SPACE+ year);
            showMessage(proxyPL, logProcessing, res.getString("From_Week")+SPACE+TAB+TAB+POINTS+SPACE+ fromWeekNo);
            showMessage(proxyPL, logProcessing, res.getString("To_Week")+SPACE+TAB+TAB+POINTS+SPACE+ toWeekNo);
            
            // The settings check runs before the other three logs exist, so on failure only the
            // processing log is ended in the finally block.
            if(!checkSettings(proxyPL, logProcessing, trans))
            {
              return;
            }

            // Same last-day-of-week calculation as in the plant entry point: the start of week
            // toWeekNo plus 6 days.
            Date endDateCheckNotes = ABSUtil.getDateFromYearWeekDay(year, toWeekNo, Calendar.getInstance().getFirstDayOfWeek());
            endDateCheckNotes = ABSUtil.getDatePlusDays(endDateCheckNotes, 6);

            logMissingPrices = createLogFileForInvoice("processes", MISSING_PRICE_FILE_NAME, absLogProcessJobID);
            initLogMissingPrices(logMissingPrices);

            logNotProcessedNotes = createLogFileForInvoice("processes", NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
            initLogNotProcessedNotes(logNotProcessedNotes);
            
            logNotClosedBatches = createLogFileForInvoice("processes", NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
            initLogNotClosedBatches(logNotClosedBatches);            
            
            proxyPL.startProcess();

            noOfMissingPrices = 0;
            noOfNotProcessedNotes = 0;
            noOfNotClosedBatches = 0;
            // Plant and country come from the session's current business unit, not from the
            // businessUnit argument.
            pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
            plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
            Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
            pdCountry.loadInfo(trans, plantCountry);
            plantCurrency = plantCountry.getDefaultCurrency();
            generateTurnoverForecast(proxyPL, trans, businessUnit, forecastDate, year, fromWeekNo, toWeekNo, skip, logProcessing, logMissingPrices, logNotProcessedNotes, endDateCheckNotes, logNotClosedBatches);
        }
        catch(ProcessCancelledException pce)
        {
            return;
        }
        catch(Exception ex)
        {
            // Unlike the plant entry point, this path only logs the exception before writing the
            // error line.
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Turnover_forecast"));
            showErrorMessage(proxyPL, logProcessing, res.getString("Error_")+ex.getMessage());
        }
        finally
        {
            try
            {
              if(noOfMissingPrices > 0)
              {
                showErrorMessage(proxyPL, logProcessing, res.getString("There_are")+SPACE+noOfMissingPrices+SPACE+res.getString("missing_prices_See")+SPACE+logMissingPrices.getLogFileName()+">");
              }
              if(noOfNotProcessedNotes > 0)
              {
                showErrorMessage(proxyPL, logProcessing, res.getString("There_are")+SPACE+noOfNotProcessedNotes+SPACE+res.getString("not_processed_notes")+SPACE+logNotProcessedNotes.getLogFileName()+">");
              }
              if(noOfNotClosedBatches > 0)
              {
                showErrorMessage(proxyPL, logProcessing, res.getString("There_are")+SPACE+noOfNotClosedBatches+SPACE+res.getString("not_cloased_batches")+SPACE+logNotClosedBatches.getLogFileName()+">");
              }
            }
            catch(Exception ex)
            {
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }

            try
            {
                if (logProcessing != null)
                {
                    logProcessing.end();
                }
                if (logMissingPrices != null)
                {
                    logMissingPrices.end();
                }
                if (logNotProcessedNotes != null)
                {
                    logNotProcessedNotes.end();
                }
                if (logNotClosedBatches != null)
                {
                    logNotClosedBatches.end();
                }
            }
            catch(Exception ex)
            {
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }


            TransactionManager.getInstance().releaseTransaction(trans);
            
            // Tells the callback that the process has finished, after the transaction has been
            // released.
            proxyPL.endProcess(session);
        }
    }

    /**
     * Shared worker for both entry points. It expects the logs to be open, the counters reset, the
     * plant fields loaded and checkSettings passed. Every customer is run against every week
     * header, with a commit after each week, and the per-week totals summed over all customers are
     * logged at the end.
     */
    public void generateTurnoverForecast(ProxyCallbackProgressListener proxyPL
                                         , Transaction              trans
                                         , BusinessUnit             businessUnit
                                         , Date                     forecastDate
                                         , int                      year
                                         , int                      fromWeekNo
                                         , int                      toWeekNo
                                         , boolean                  skip
                                         , ScheduledProcessLogFile    logProcessing
                                         , ScheduledProcessLogFile logMissingPrices
                                         , ScheduledProcessLogFile logNotProcessedNotes
                                         , Date                     endDateCheckNotes 
                                         , ScheduledProcessLogFile    logNotClosedBatches) throws Exception
    {
        PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
        try
        {
            // The UNDERUSE module of the plant switches the inherited hasUnderUse flag on; any
            // failure in the lookup is treated as the module being absent.
            hasUnderUse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNDERUSE");
        }
        catch (Exception ex)
        {
            hasUnderUse = false;
        }

        ArrayList forecasts = buildForecastsList(proxyPL, trans, businessUnit, forecastDate, year, fromWeekNo, toWeekNo, skip, logProcessing);
        // A null list means that with skip set, every week in the range already has a forecast, so
        // there is nothing to do.
        if(forecasts == null)
        {
            return;
        }
        
        // The customer list is limited to this business unit; the other arguments are passed as
        // fixed values.
        ArrayList customers = pdCustomer.getCustomersToInvoice(trans, -1L, 0L, 999999999999L, false, false, null, businessUnit, false);
        
        if(customers == null || customers.size() == 0)
        {
            showWarningMessage(proxyPL, logProcessing, res.getString("No_Customer_invoiced"));
            return;
        }
        
        // Sets the progress bar size to two units per customer-week pair; for example, 10
        // customers and 4 weeks give 80. The per-week method increments once when no invoice
        // results; otherwise once per invoice, once more for each skipped invoice or line without
        // a turnover group, and once at the end.
        proxyPL.setNoOfUnitsBar(customers.size() * forecasts.size() * 2);
        
        Iterator it = customers.iterator();
        while (it.hasNext())
        {
            Customer customer = (Customer)it.next();
            
            // Runs the inherited per-customer setup before the flags below are forced.
            actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
            
            // These settings are changed on the loaded Customer object so that the week
            // calculation uses a fixed rent specification and no direct invoicing of weights,
            // deliveries or sales notes.
            customer.setGarmentRentSpecification(4);
            customer.setDirectInvCleanWeights(false);
            customer.setDirectInvSoilWeights(false);
            customer.setDirectInvDeliveries(false);
            customer.setDirectInvSalesNotes(false);
            
            // Only the first week line of each customer names the customer in the log; later weeks
            // are indented with a tab.
            boolean firstWeek = true;
            Iterator itf = forecasts.iterator();
            while (itf.hasNext())
            {
                TurnoverForecastHeader tfh = (TurnoverForecastHeader)itf.next();
                generateTurnoverForecast(proxyPL
                                         , trans
                                         , businessUnit
                                         , customer
                                         , tfh
                                         , logProcessing
                                         , logMissingPrices
                                         , logNotProcessedNotes
                                         , skip
                                         , firstWeek);
                firstWeek = false;
                // Committing after each week keeps that week's header and details even if a later
                // week or customer fails.
                trans.commit();
            }
                        
            // --- Check if there are any Notes for this Customer/BU which are not processed!
            checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches
                                   , trans
                                   , customer
                                   , businessUnit
                                   , endDateCheckNotes
                                   , false);
        }
        // The same header objects are passed for every customer, so each total logged here is the
        // sum over all customers in plant currency.
        showMessage(proxyPL, logProcessing, " ");
        
        Iterator itf = forecasts.iterator();
        while (itf.hasNext())
        {
            TurnoverForecastHeader tfh = (TurnoverForecastHeader)itf.next();
            showMessage(proxyPL, logProcessing, res.getString("Turnover_forecast1")+SPACE+tfh.getWeek()+COMMA+SPACE+res.getString("total_amount_")+SPACE+tfh.getTotalAmount());
        }
    }
    
    /**
     * Calculates one customer's invoices for one week, removes zero-amount lines, assigns turnover
     * groups and adds the amounts per group. It then creates the week header if needed and writes
     * one forecast detail per group, adding each new detail to the header total.
     */
    private void generateTurnoverForecast(ProxyCallbackProgressListener proxyPL
                                          , Transaction              trans
                                          , BusinessUnit             businessUnit
                                          , Customer                 customer
                                          , TurnoverForecastHeader   tfh
                                          , ScheduledProcessLogFile    logProcessing
                                          , ScheduledProcessLogFile logMissingPrices
                                          , ScheduledProcessLogFile logNotProcessedNotes
                                          , boolean                  skip
                                          , boolean                 firstWeek) throws Exception
    {
        PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
        // Builds the log prefix. For the first week it reads like "<Customer> 123, <Week> 5: ",
        // and for later weeks it reads like a tab followed by "<Week> 6: ".
        String msgPerWeekCust = res.getString("Week")+SPACE+tfh.getWeek()+POINTS+SPACE;
        
        if(firstWeek)
        {
            msgPerWeekCust = res.getString("Customer")+SPACE+customer.getNumber()+COMMA+SPACE+msgPerWeekCust;
        }
        else
        {
            msgPerWeekCust = TAB+msgPerWeekCust;
        }
        
        String msg = msgPerWeekCust;

        // The period is the seven days starting on the first day of the header's week, and
        // helperDates lists the end-of-week dates inside that period.
        Date startDate = ABSUtil.getDateFromYearWeekDayClear(tfh.getYear(), tfh.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
        Date endDate = ABSUtil.getDatePlusDays(startDate, 6);
        ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(startDate, endDate);
        
        ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customer.getID(), businessUnit.getID());
        
        ArrayList visitDates = calculateDeliveries(proxyPL, logProcessing, trans, customer, startDate, endDate);
        // A null result from calculateDeliveries counts as zero deliveries.
        int noOfDeliveries = visitDates == null ? 0 : visitDates.size();
        
        // Maps a turnover group key to a Double amount; it is filled by
        // updateHashMapTurnoverGroups and read when the details are written.
        HashMap amountPerTG = new HashMap();
        
         // The header's forecast date is used as the invoice date, and startDate to endDate as the
         // billing period. The returned InvoiceHeader list is used here only to collect amounts
         // per turnover group.
         ArrayList invoices = processCustomer(proxyPL
                                        , trans
                                        , customer
                                        , businessUnit
                                        , tfh.getDate()
                                        , null
                                        , null
                                        , null
                                        , false
                                        , startDate
                                        , endDate
                                        , 1
                                        , helperDates
                                        , visitDates
                                        , noOfDeliveries
                                        , custActivities
                                        , logProcessing
                                        , logMissingPrices
                                        , logNotProcessedNotes
                                        , true          // --- Yes, there is turnoverGroups validation.
                                        , false         // --- This is calculation of Actual invoice, No Forcast.
                                        , 0             // --- invoiceCurrentPeriod
                                        , 0             // --- creditSqueezeAvgInvoiceAmountPerMeter!
                                        , 0             // --- invoiceCyclus
                                        , 0             // --- invoiceTariff
                                        , null          // --- visitEndDate
                                        , null          // --- maintenanceStartDate
                                        , true          // --- printEmptySrvCosts
                                        , 2             // --- onDelivery
                                        , true         // --- invoiceEmptyNotes
                                        , 0L            // --- billingFrequency  
                                        , 0L            // --- invoiceNoWearer
                                        , true          // --- useBOMWithoutLines
                                        , false         // --- daily bom Invoicing
                                        , null          // --- wearerArticleSizeExclutions
                                        , null          // --- extraRewardOnNextCleanDay
                                        , false         // --- differenceInvLines
                                        , true          // --- onLevelUsageGroup
                                        , false         // --- onWearerLevel
                                        , null          // --- linesInExcel
                                        , false
                                        , null
                                        , null
                                        , null
                                        , null
                                        , null
                                        , null
                                       );
        
        // No invoice means one bar step and no header or detail for this customer and week.
        if(invoices == null || invoices.size() <= 0)
        {
            showMessage(proxyPL, logProcessing, msg+SPACE+res.getString("no_invoice_created"));
            proxyPL.incrementBar();
            return;
        }

        Iterator itH = invoices.iterator();
        // Declared outside the loop because the detail debtor, the currency rounding and the final
        // log line all use the last header the loop visited, even if that header was skipped.
        InvoiceHeader ih = null;
        while (itH.hasNext())
        {
            ih = (InvoiceHeader)itH.next();
            proxyPL.incrementBar();
            
            // The client text stays in msg for the following headers until msg is reset after the
            // loop.
            if(ih.getInvoiceHeaderClient() != null)
            {
                msg = msgPerWeekCust+ SPACE + res.getString("msgClient")+SPACE+ih.getInvoiceHeaderClient().getClient().getClientNumber();
            }
    
            // A header without lines is skipped; together with the increment above, it uses two
            // bar steps.
            if(ih.getInvoiceLines() == null)
            {
                showMessage(proxyPL, logProcessing, msg+SPACE+res.getString("No_data_found_"));
                proxyPL.incrementBar();
                continue;
            }
            
            Iterator it = ih.getInvoiceLines().iterator();
            while (it.hasNext())
            {
                //-------------------------------
                // Validate InvoiceLine.
                //-------------------------------
                InvoiceLine il = (InvoiceLine)it.next();

                // Missing prices are logged for every line, including zero-amount lines, before
                // those lines are dropped.
                writeLogMissingPrices(logMissingPrices, ih, il);
                
                // Removing a zero-amount line through the iterator deletes it from the header's
                // list, so it is not counted by the size check or the turnover group totals below.
                if(il.getAmount() == 0)
                {
                    it.remove();
                    continue;
                }
                else
                {
                    // Sets the line's turnover group from the tax groups of the customer's
                    // country. The flag passed for taxDefinition is true only when taxDefinition
                    // equals "US".
                    pdInvoiceLine.updateTurnoverGroupForInvoiceLine(trans
                                                           , il
                                                           , pdTaxGroup.loadTaxGroupsForCountry(trans, ih.getCustomer().getCountry().getID())
                                                           , "US".equals(taxDefinition)
                                                           , turnoverGroups
                                                           , ih.getCustomer()
                                                           , ih.getCurrency()
                                                           , false
                                                           , true                   // --- actualSalesTaxLevel
                                                           , false);
                }

                // A line without a turnover group amount is only warned about and stays in the
                // list.
                if(il.getAmountPerCustomerTurnoverGroupAndBU() == null)
                {
                    showWarningMessage(proxyPL, logProcessing, msg+res.getString("No_Turnovergroup")+SPACE+res.getString("Type")+SPACE+il.getInvoiceLineType().getFactoryDescription()+COMMA+SPACE+res.getString("Code")+SPACE+il.getCode());
                    proxyPL.incrementBar();
                    continue;
                }
            }
            
            // If every line had a zero amount, the list is now empty and the header adds nothing
            // to the totals.
            if(ih.getInvoiceLines().size() == 0)
            {
                showMessage(proxyPL, logProcessing, msg+SPACE+res.getString("No_data_found_"));
                proxyPL.incrementBar();
                continue;
            }
            
            updateHashMapTurnoverGroups(amountPerTG, ih);
        }
        
        msg = msgPerWeekCust;
        Iterator itt = amountPerTG.keySet().iterator();
        // A header with ID -1 has not been stored yet. If the insert hits the unique constraint, a
        // message is logged and the run goes on; details are then written only if the header has
        // an ID other than -1.
        if(tfh.getID() == -1)
        {
            try
            {
                //-------------------------------
                // Store TurnoverForcastHeader.
                //-------------------------------
                pdTurnoverForecastHeader.create(trans, tfh);
            }
            catch(UniqueConstrainedException uce)
            {
                showMessage(proxyPL, logProcessing, msg+SPACE+res.getString("Turnover_forecast2"));
            }
        }
        
        // This total is kept in the invoice currency for the log line, while the header total
        // below is kept in plant currency.
        double totalAmount = 0;
        while(itt.hasNext())
        {
            String tg = (String)itt.next();

            // --- Key starts with the turnover group ID, followed by "||".
            long id = Long.parseLong(tg.substring(0, tg.indexOf("||")));

            double amount = ((Double)amountPerTG.get(tg)).doubleValue();

            //-------------------------------
            // Store TurnoverForecastDetail.
            //-------------------------------
            TurnoverForecastDetail tfd = new TurnoverForecastDetail();
            tfd.setTurnoverForecastHeaderID(tfh.getID());
            tfd.setCustomer(customer);
            // The debtor is taken from the last invoice header of the loop, so all groups of this
            // customer and week share it.
            tfd.setDebtor(ih.getDebtor());
            tfd.setTurnoverGroup(new TurnoverGroup(id));
            
            // Both amounts are rounded to the invoice currency's decimals. For example, amount
            // 100.456 with rate 1.1 and 2 decimals gives 100.46, and 110.5016 gives 110.50 in
            // plant currency.
            tfd.setAmount(ABSUtil.round(amount, ih.getCurrency().getInvoiceAmountDecimals()));
            tfd.setAmountInPlantCurrency(ABSUtil.round(amount*ih.getCurrency().getExchangeRate(), ih.getCurrency().getInvoiceAmountDecimals()));
            
            // A detail is written, and counted in both totals, only when no matching one exists
            // and the header has a stored ID. The header total is rounded to 6 decimals after each
            // addition.
            if(!pdTurnoverForecastHeader.alreadyExists(trans, tfd) && tfh.getID() != -1)
            {
                pdTurnoverForecastHeader.createTurnoverForecastDetail(trans, tfd);
                totalAmount += tfd.getAmount();
                tfh.setTotalAmount(ABSUtil.round(tfd.getAmountInPlantCurrency()+tfh.getTotalAmount(),6));
            }
        }

        // The header is stored even when no detail was added, so its running total is saved for
        // this customer and week.
        pdTurnoverForecastHeader.storeInfo(trans, tfh);
        
        // The logged amount uses the currency code of the last invoice header visited.
        showMessage(proxyPL, logProcessing, msg+SPACE+res.getString("amount_")+SPACE+ABSUtil.round(totalAmount,6)+SPACE+ih.getCurrency().getCode());

        proxyPL.incrementBar();
    }
    
    /**
     * Accepts only the line types 1 to 5, and only if the superclass also accepts the type.
     */
    @Override
    protected boolean isInvoiceLineTypeDefined(int invoiceLineType)
    {
        if(!super.isInvoiceLineTypeDefined(invoiceLineType))
        {
            return false;
        }
        return      invoiceLineType == 1
                 || invoiceLineType == 2
                 || invoiceLineType == 3
                 || invoiceLineType == 4
                 || invoiceLineType == 5
;
    }

    // --- Private Methods
    
    private boolean checkSettings(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans) throws ServerArchipelException
    {
        // Forecasts are stored per turnover group, so without turnover groups nothing can be
        // forecast for this business unit.
        if(!useTurnoverGroup)
        {
            showWarningMessage(proxyPL, logProcessing, res.getString("Turnover_groups_are")+SPACE+res.getString("No_turnover_forecast"));
            return false;
        }
        if(useTurnoverGroup
           && creditSqueezeToAR)
        {
            // When credit squeeze goes to accounts receivable, the business unit's credit squeeze
            // turnover group is loaded into an inherited field that the invoice calculation uses;
            // without it, the unit is rejected.
            tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(trans, session.getCurrentBusinessUnit().getID());
            if(tgCreditSqueeze == null)
            {
                showErrorMessage(proxyPL, logProcessing, res.getString("Credit_squeeze"));
                return false;
            }
        }
        
        // The invoice line types and statuses are loaded last, so a unit that fails an earlier
        // check never loads them.
        if(!retrievePlantInvoiceLineTypes(proxyPL, trans))
        {
            return false;
        }
        
        retrieveStatuses(trans);
        
        return true;
    }
    
    /**
     * Returns new, unsaved headers for the weeks to forecast, or null when skip is set and every
     * week from fromWeekNo to toWeekNo already has a forecast.
     */
    private ArrayList buildForecastsList(ProxyCallbackProgressListener proxyPL
                                         , Transaction               trans
                                         , BusinessUnit              businessUnit
                                         , Date                      forecastDate
                                         , int                       year
                                         , int                       fromWeekNo
                                         , int                       toWeekNo
                                         , boolean                   skip
                                         , ScheduledProcessLogFile   logProcessing) throws IOException, ServerArchipelException
    {
        ArrayList forecasts = new ArrayList();
        
        if(skip)
        {
            ArrayList records = pdTurnoverForecastHeader.getCollection(trans, businessUnit, year, fromWeekNo, toWeekNo);
            if(records != null &&  records.size() > 0)
            {
                // The range holds toWeekNo - fromWeekNo + 1 weeks; for example, weeks 10 to 14
                // with 5 stored headers means all are present.
                if(records.size() == (toWeekNo - fromWeekNo + 1))
                {
                    showWarningMessage(proxyPL, logProcessing, res.getString("All_turnover"));
                    return null;
                }
                else
                {
                    StringBuilder weeksStr = new StringBuilder("");
                    // Fills the gaps between stored weeks and relies on the records coming back in
                    // ascending week order. For example, with weeks 10 to 14 and stored weeks 11
                    // and 13, weeks 10 and 12 are added in the loop and week 14 after it.
                    int lastWeek = fromWeekNo-1;
                    Iterator it = records.iterator();
                    TurnoverForecastHeader tfh = null;
                    while(it.hasNext())
                    {
                        tfh = (TurnoverForecastHeader)it.next();
                        
                        for(int i = lastWeek + 1; i < tfh.getWeek(); i++)
                        {
                            TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
                            tfh1.setInvoiceBU(businessUnit);
                            tfh1.setDate(forecastDate);
                            tfh1.setYear(year);
                            tfh1.setWeek(i);
                            tfh1.setTotalAmount(0);
                            
                            forecasts.add(tfh1);
                        }

                        lastWeek = tfh.getWeek();
                        
                        // Collects the stored weeks as ", 11, 13"; substring(1) removes the
                        // leading comma before the list is logged.
                        weeksStr.append(COMMA+SPACE+tfh.getWeek());
                    }
                    
                    // Adds the weeks after the last stored one, up to and including toWeekNo.
                    for(int i = lastWeek + 1; i <= toWeekNo; i++)
                    {
                        TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
                        tfh1.setInvoiceBU(businessUnit);
                        tfh1.setDate(forecastDate);
                        tfh1.setYear(year);
                        tfh1.setWeek(i);
                        tfh1.setTotalAmount(0);
                            
                        forecasts.add(tfh1);
                    }
                    
                    // The warning names the weeks that already have a forecast and are therefore
                    // not recalculated.
                    if(!"".equals(weeksStr.toString()))
                    {
                        showWarningMessage(proxyPL, logProcessing, res.getString("For_week_s_")+weeksStr.toString().substring(1)+SPACE+res.getString("no_turnover_forecast"));
                    }
                }
            }
            else
            {
                // With skip set but nothing stored yet, every week in the range is forecast.
                for(int i = fromWeekNo ; i <= toWeekNo; i++)
                {
                    TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
                    tfh1.setInvoiceBU(businessUnit);
                    tfh1.setDate(forecastDate);
                    tfh1.setYear(year);
                    tfh1.setWeek(i);
                    tfh1.setTotalAmount(0);
                    
                    forecasts.add(tfh1);
                }
            }
        }
        else
        {
            // Without skip, the stored forecasts for the range are deleted and committed first, so
            // the deletion stays in place even if the later calculation fails.
            pdTurnoverForecastHeader.removeAll(trans, businessUnit, year, fromWeekNo, toWeekNo);
            trans.commit();
            
            // Each new header carries the business unit, forecast date, year and week, and a zero
            // total that the detail writes then add to.
            for(int i = fromWeekNo ; i <= toWeekNo; i++)
            {
                TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
                tfh1.setInvoiceBU(businessUnit);
                tfh1.setDate(forecastDate);
                tfh1.setYear(year);
                tfh1.setWeek(i);
                tfh1.setTotalAmount(0);
                    
                forecasts.add(tfh1);
            }
        }
        
        return forecasts;
    }
}
