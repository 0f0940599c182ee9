package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDARTransaction pdARTransaction;
    private transient IPDWeekStatistics pdWeekStatistics;
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    private final SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");

    public ArrayList getDebitARTransactionsForWEB(long custID, long ldate, int type, long languageID,
            boolean selectOnlyInvoiceTransactionsForWeb) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList transactions = null;
            // type -1 selects every debit from the given date on. Any other type starts from all
            // open debits and narrows them by age bucket in the loop below: 0 means 0-30 days, 30
            // means over 30, 60 means over 60 and 90 means over 90. The buckets above 0 are "older
            // than" tests, so a 95-day item passes for 30, 60 and 90 alike.
            if (type == -1) {
                transactions = pdARTransaction.getFromDateDebitARTransactions(trans, custID, date, -1, false,
                        selectOnlyInvoiceTransactionsForWeb, false);
            } else {
                transactions = pdARTransaction.getOpenDebitARTransactions(trans, custID, -1, false,
                        selectOnlyInvoiceTransactionsForWeb, false);
            }
            if (transactions != null && transactions.size() > 0) {

                int arAgingMethod = billingService.getARAggingMethod();
                // age is declared outside the loop and is not reset for each transaction. If no
                // date branch matches, a transaction keeps the previous transaction's bucket.
                int age = 0;
                java.sql.Date startDate = null, startDate30 = null, startDate60 = null;
                Date currentDate = new Date(System.currentTimeMillis());
                int currentMonth = ABSUtil.getMonthNumber(currentDate);
                int currentYear = ABSUtil.getYearNumber(currentDate);
                // The period start dates are only filled for aging method 2. With any value other
                // than 1 or 2, the else branch below compares against null dates.
                if (arAgingMethod == 2) {
                    startDate = billingService.getStartDate(1, currentMonth, currentYear);
                    startDate30 = billingService.getStartDate(2, currentMonth, currentYear);
                    startDate60 = billingService.getStartDate(3, currentMonth, currentYear);
                }

                // Each debit is either dropped with it.remove(), which edits the returned list in
                // place, or kept and given its payments. Iterator.remove is needed here because
                // removing through the list during the loop would throw
                // ConcurrentModificationException.
                for (Iterator it = transactions.iterator(); it.hasNext();) {
                    ARTransaction at = (ARTransaction) it.next();
                    boolean Ok = true;
                    //check age of the Artransaction
                    if (date != null) {
                        if (arAgingMethod == 1) {
                            if (type == 0) {
                                //0-30
                                Ok = at.getAge() <= 30 && at.getAmountOpen() != 0;
                            }
                            if (type == 30) {
                                //31-60
                                Ok = (at.getAge() > 30) && at.getAmountOpen() != 0;
                            }
                            if (type == 60) {
                                //61-90
                                Ok = (at.getAge() > 60) && at.getAmountOpen() != 0;
                            }
                            if (type == 90) {
                                //>90
                                Ok = (at.getAge() > 90) && at.getAmountOpen() != 0;
                            }
                        } else {
                            // Date-based aging: the age is taken from where the transaction date
                            // falls against the three period start dates (start of the current
                            // period, 30 and 60 back), not from at.getAge(). The value is only a
                            // bucket marker (1, 31, 61 or 91) that feeds the same type checks as
                            // the day-based method.
                            if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate) > 0) {
                                age = 1; //< 30
                            } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate30) > 0
                                    && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate) <= 0) {
                                age = 31; //30-60
                            } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate60) > 0
                                    && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0) {
                                age = 61; //60-90
                            } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0) {
                                age = 91; // > 90
                            }
                            if (type == 0) {
                                //0-30
                                Ok = (age <= 30) && at.getAmountOpen() != 0;
                            }
                            if (type == 30) {
                                //31-60
                                Ok = (age > 30) && at.getAmountOpen() != 0;
                            }
                            if (type == 60) {
                                //61-90
                                Ok = (age > 60) && at.getAmountOpen() != 0;
                            }
                            if (type == 90) {
                                //90+
                                Ok = (age > 90) && at.getAmountOpen() != 0;
                            }
                        }
                    }
                    if (Ok == false) {
                        it.remove();
                    } else {

                        // Only kept debits get their credits loaded, so filtered-out rows cost no
                        // extra query.
                        ArrayList data = pdARTransaction.getCreditsForDebit(trans, at.getID(), languageID);

                        if (data != null && data.size() > 0) {
                            //remove unapplied records
                            for (Iterator itt = data.iterator(); itt.hasNext();) {
                                CashApplication detCA = (CashApplication) itt.next();
                                if (detCA.isUnapplied_YN() == true) {
                                    itt.remove();
                                }
                            }
                            at.setPayments(data);
                        } else {
                            at.setPayments(null);
                        }

                    }
                }
            }
            return transactions;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList getCreditsForDebit(long arTransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getCreditsForDebit(trans, arTransactionID);
        } catch (Exception ex) {
            // Failures are only logged here and the caller receives null, so null cannot be told
            // apart from a real empty result.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public boolean generateRCInvoices(CallbackObject pl, int sortingType, ArrayList routeControls, boolean invoices, boolean soilTickets,
            boolean routeList, boolean exportSoilTickets, String dialogCode) throws ServerArchipelException {
        // Delegates to a new InvoiceDirectGenerator for each call, bound to the current session
        // and this manager.
        return new InvoiceDirectGenerator(getSession(), this).generateRCInvoices(pl, sortingType, routeControls,
                invoices, soilTickets, routeList, exportSoilTickets, dialogCode);
    }

    /**
     * Generates the EU invoices, then exports each one right away. The invoices are returned
     * without their lines.
     */
    public ArrayList generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, ArrayList routeControls, int sortingType,
            boolean routeList, String dialogCode) throws ServerArchipelException {
        ArrayList invoicesWithLines = new InvoiceGenerator(getSession())
                .generateDirectEUInvoices(pl, invoiceBU, routeControls, sortingType, routeList, dialogCode);

        // clear the invoice lines and export the invoices directly after generating
        Iterator it = invoicesWithLines.iterator();
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            while (it.hasNext()) {
                InvoiceHeader ih = (InvoiceHeader) it.next();
                // The lines are cleared on the returned object only. The export reloads its own
                // header through getExportResendPostingToAxapta.
                ih.setInvoiceLines(null);
                ArrayList ihList = pdInvoiceHeader.getExportResendPostingToAxapta(trans, ih.getID());
                // An export failure is logged and reported per invoice, and the loop goes on with
                // the next invoice, so one bad export does not stop the rest.
                try {
                    if (ihList != null && ihList.size() > 0) {
                        InvoiceHeader ihexp = (InvoiceHeader) ihList.get(0);
                        pdInvoiceHeader.export_AxaptaDK(ihexp);
                    }
                } catch (Exception e) {
                    showMessage(proxyPL, null, "ExportResendPostingToAxapta failed");
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgError1"));
                }
            }
        } finally {
            // Released without a null check. If getTransaction throws, trans is still null when it
            // reaches this call.
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return invoicesWithLines;
    }

    /**
	 * 
	 * Generates the revenue forecast and fills the weekstatistics table:
	 *   Step 1: Generate the revenue (test) invoices.
	 *   Step 2: Finalize the generated normal and consolidated revenue invoices.
	 *   Step 3: Post the revenue to the ledger (only when postRevenueToLedger is set).
	 *   Step 4&5: Fill the WeekStatistics (only when weekStatistics is set).
	 *   Step 6: Remove the generated revenue invoices.
	* @param pl CallbackObject
	* @param invoiceBU BusinessUnit
	* @param cluster Cluster
	* @param invoiceFrequency InvoiceFrequency
	* @param minCustomerNo long
	* @param maxCustomerNo long
	* @param allCustomers boolean
	* @param lcutOffDate long
	* @param ltoDate long
	* @param excludeCustomersInCluster boolean
	* @param pwbCustomers boolean
	* @param pwbSelection int
	* @param pwbClients boolean
	* @param minClientNo long
	* @param maxClientNo long
	* @param allClients boolean
	* @param isEndOfYearInvoicing Boolean
	* @param dialogName String
	* @param weekStatistics boolean
	* @param postRevenueToLedger boolean
	* @return boolean false when generating or finalizing the invoices failed
	* @throws ServerArchipelException 
	*/
    public boolean generateRevenueForecastAndWeekStatics(CallbackObject pl,
            BusinessUnit invoiceBU, 
            Cluster cluster, 
            InvoiceFrequency invoiceFrequency, 
            long minCustomerNo, long maxCustomerNo, boolean allCustomers,
            long lcutOffDate, long ltoDate, boolean excludeCustomersInCluster,
            boolean pwbCustomers, int pwbSelection,  boolean pwbClients,         
            long minClientNo, long maxClientNo, boolean allClients,
            Boolean isEndOfYearInvoicing, 
            String dialogName, 
                       
            boolean weekStatistics,
            boolean postRevenueToLedger) throws ServerArchipelException {      
             
          
      // Both dates come from epoch-style longs. The cut-off date bounds what is invoiced and
      // toDate is handed to generation as the period end.
      Date dcutOffDate = ABSUtil.fromLongToDate(lcutOffDate); 
      Date toDate = ABSUtil.fromLongToDate(ltoDate);
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();

        // the log is written to the scheduled process log file.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        long absLogProcessJobID = -1;
        if( settingLogDestination > -1 &&  settingLogDestination != 1) {
            long workstation_id = -1;
            if (getSession().getWorkstation() != null) {
               workstation_id = getSession().getWorkstation().getID();
            }            
            long systemUser_ID = -1;
            if (getSession().getSysUserProfile() != null) {
               systemUser_ID = getSession().getSysUserProfile().getID();            
            }
            AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(dialogName, getSession().getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
            if (absLogProcessJob != null) {
              absLogProcessJobID = absLogProcessJob.getID();   
            }
        }
        String name = "GenerateRevenueInvoices";
        // The file name stamp uses sdf, for example 20240305_14h07. SimpleDateFormat is not
        // thread-safe, so these shared fields rely on callers not formatting at the same time.
        ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
        // Fixed to true. Every step below treats the invoices as revenue (test) invoices, never as
        // real billing.
        boolean areRevenueInvoices = true;
        ArrayList generatedInvoices;
        Date generationDateOfInvoices = null;
        long lgenerationDateOfInvoices = -1;
       
        try {
            showMessage(proxyPL, logProcessing,
                    "STARTED 'STEP1: Generate revenue (test) invoices'. START Time: " 
                   + sdfTime.format(Calendar.getInstance().getTime())); 
                                      
              generatedInvoices = new InvoiceGenerator(getSession()).generateInvoices(proxyPL, invoiceBU, cluster,invoiceFrequency, 
                    minCustomerNo, maxCustomerNo, allCustomers, dcutOffDate, null,null , toDate, excludeCustomersInCluster, null,
                    null, false,pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, false, false,
                    isEndOfYearInvoicing, false,dialogName,areRevenueInvoices,false,null,null,null,false,null,null,null,null,null,null);
                
              //get the current date
                generationDateOfInvoices =  new Date(System.currentTimeMillis());
                lgenerationDateOfInvoices  = ABSUtil.fromDateToLong(generationDateOfInvoices );  

                showMessage(proxyPL, logProcessing,
                        "ENDED 'STEP1: Generate revenue (test) invoices'. END Time: " 
                        + sdfTime.format(generationDateOfInvoices)); 
             
        } catch (Exception ex) {            
            showErrorMessage(proxyPL, logProcessing, "Error while generating revenue test invoices: " + ex.getMessage() + " " + " Check error log!");
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error while generating revenue test invoices.");  
           
            // A generation failure ends the run before any finalize or cleanup. The progress
            // process is not ended and the log file is not closed on this path.
            return false;
        }
        ArrayList finalizedNormalInvoices = null;
        ArrayList finalizedConsolidatedInvoices = null;
       
        
        // -1 stands for "no cluster" or "no frequency" in the lookups below.
        long clusterID = (cluster != null) ? cluster.getID() : -1;
        long invoiceFrequencyID = (invoiceFrequency != null) ? invoiceFrequency.getID() : -1;
        
        
        try {
                showMessage(proxyPL, logProcessing,
                    "STARTED 'STEP2: Finalize revenue invoices'. Time: " 
                   + sdfTime.format(Calendar.getInstance().getTime()));
                showMessage(proxyPL, logProcessing, "FIRST FINALIZE 'NORMAL' INVOICES IF ANY: "); 
                //finalize all generated normal invoices.            
                finalizedNormalInvoices = getInvoicesToPrint(proxyPL,
                        2,
                        clusterID,
                        invoiceFrequencyID,
                        minCustomerNo, 
                        maxCustomerNo,
                        -1, 
                        -1,
                        lgenerationDateOfInvoices,
                        -999, false, false,true,                         
                        pwbCustomers,pwbSelection, allCustomers, pwbClients, allClients,
                        minClientNo, maxClientNo,
                        false, false, false,                        
                        invoiceBU,dialogName,false,areRevenueInvoices,postRevenueToLedger,false);
               
                if (finalizedNormalInvoices == null || finalizedNormalInvoices.size() == 0) {
                 showMessage(proxyPL, logProcessing, "NO FINALIZED NORMAL INVOICES!"); 
                } 
                
               
                showMessage(proxyPL, logProcessing, "NEXT FINALIZE CONSOLIDATED INVOICES IF ANY: "); 
                //finalize all generated consolidated invoices          
                finalizedConsolidatedInvoices = getConsolidatedInvoicesToPrint(proxyPL,
                        false,         /* finalizeBilling */
                        lgenerationDateOfInvoices,         /* maxFinalizeDate */
                        clusterID,
                        invoiceFrequencyID,
                        minCustomerNo, maxCustomerNo,
                        -1,
                        -1,
                        -999, -999, false,
                        -999, /* invoiceHeaderID */  
                        false,false,true,false,areRevenueInvoices,postRevenueToLedger,                       
                        false /* hasIncompleteConsolidatedInvoice */);
                
                //keep only the consolidated invoices that are allowable for finalizing revenue invoices
                InvoiceHeader.filterAllowableFor(
                            finalizedConsolidatedInvoices,
                            InvoiceHeader.ALLOWABLE_FOR.finalizeRevenueInvoices);

                if (finalizedConsolidatedInvoices == null ||  finalizedConsolidatedInvoices.size() == 0) {
                 showMessage(proxyPL, logProcessing, "NO FINALIZED CONSOLIDATED INVOICES!");
                }
                showMessage(proxyPL, logProcessing, "ENDED 'STEP2: Finalize revenue (test) invoices'. END Time: " 
                        + sdfTime.format(Calendar.getInstance().getTime()));
        } catch (Exception ex) {                   
                showErrorMessage(proxyPL, logProcessing, "Error while finalizing revenue test invoices." + ex.getMessage() + " " + " Check error log!");
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error while finalizing revenue test invoices.");
         
               
                // A finalize failure returns before cleanup, so the test invoices generated in
                // step 1 remain in place.
                return false;
        }

        if (postRevenueToLedger) {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());

                showMessage(proxyPL, logProcessing,
                        "STARTED 'STEP3: Post the revenue to the ledger'. START Time: " 
                        + sdfTime.format(Calendar.getInstance().getTime()));   
                
                // Export runs only if either list is non-empty. Export errors are logged but do
                // not stop the run: statistics and cleanup still follow.
                if ((finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0)
                        || (finalizedConsolidatedInvoices != null && finalizedConsolidatedInvoices.size() > 0)) {                        
                    //export the invoices
                    ExportRevenueInvoices exportRI = new ExportRevenueInvoices(proxyPL, getSession(), trans);

                    exportRI.exportInvoices(finalizedNormalInvoices, finalizedConsolidatedInvoices);
                } else {
                   showMessage(proxyPL, logProcessing, "NO FINALIZED INVOICES FOUND TO EXPORT !"); 
                }
                
                 showMessage(proxyPL, logProcessing,
                        "ENDED 'STEP3: Post the revenue to the ledger'. END Time: " 
                        + sdfTime.format(Calendar.getInstance().getTime()));   
                     } catch (Exception ex) {           
                        showErrorMessage(proxyPL, logProcessing, "Error while Posting the revenue to the ledger." + ex.getMessage() + " " + " Check error log!");
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error while Posting the revenue to the ledger.");

                     } finally {
                        if (trans != null) {
                            TransactionManager.getInstance().releaseTransaction(trans);
                        }
                     }
        }

        // Normal and consolidated invoices are written in separate calls. Each call commits its
        // own transaction, so a failure in the second leaves the first committed.
        if (weekStatistics) {
            try {
                showMessage(proxyPL, logProcessing,
                    "STARTED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. START Time: " 
                   + sdfTime.format(Calendar.getInstance().getTime()));
           
                // change and refresh  the weekstatistics table
                if (finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0) {
                    fillWeekStatistics(finalizedNormalInvoices,areRevenueInvoices);
                } else {
                    showMessage(proxyPL, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
                }
                if (finalizedConsolidatedInvoices != null && finalizedConsolidatedInvoices.size() > 0) {
                    fillWeekStatistics(finalizedConsolidatedInvoices, areRevenueInvoices);
                } else {
                     showMessage(proxyPL, logProcessing, "NO finalized consolidated invoices found to write to WEEKSTATISTICS! ");
                }  
                 showMessage(proxyPL, logProcessing,
                    "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " 
                    + sdfTime.format(Calendar.getInstance().getTime()));   
            } catch (Exception ex) {
                    showErrorMessage(proxyPL, logProcessing, "Error while filling WeekStatistics table" + ex.getMessage() + " " + " Check error log!");
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
            } 
        }

        //clean up the generated revenue invoices
        if (generatedInvoices != null && generatedInvoices.size() != 0) { 
            // Action type 1 is used when nothing was finalized and 2 when something was.
            // cleanupInvoices decides which invoices each type removes.
            int cleanActionType = 1;
            if ((finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0)
                  || (finalizedConsolidatedInvoices != null && finalizedConsolidatedInvoices.size() > 0)) {
                 cleanActionType = 2;
            }
            // Passes false as anErrorOccurred, so the "all deleted" warning is never shown from
            // this call.
            deleteAllRevenueInvoices(proxyPL, logProcessing,
                                          cleanActionType, 
                                          clusterID, 
                                          invoiceFrequencyID, 
                                          minCustomerNo,
                                          maxCustomerNo, 
                                          lgenerationDateOfInvoices,                    
                                          pwbCustomers, 
                                          pwbSelection, 
                                          allCustomers, 
                                          pwbClients,           
                                          allClients, 
                                          minClientNo, 
                                          maxClientNo,
                                          areRevenueInvoices, 
                                          false
                                            /*anErrorOccured*/ );
        } else {
            showMessage(proxyPL, logProcessing, " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
        }   
              
        //end the process and close the log
        if (proxyPL != null) {
            proxyPL.endProcess(getSession());                 
        }   
        if (logProcessing != null) {
            logProcessing.end();
        }        
        // True even if steps 3 to 6 logged errors. Only failures in generating or finalizing give
        // false.
        return true;
    }
    
    /**
     * Removes the revenue invoices by calling cleanupInvoices; the actionType selects which ones are removed.
     * 
     * @param proxyPL
     * @param logProcessing
     * @param actionType
     * @param clusterID
     * @param invoiceFrequencyID
     * @param minCustomerNo
     * @param maxCustomerNo
     * @param maxGenerateDate
     * @param pwbCustomers
     * @param pwbSelection
     * @param allCustomers
     * @param pwbClients
     * @param allClients
     * @param minClientNo
     * @param maxClientNo
     * @param areRevenueInvoices
     * @param anErrorOccurred
     */
    
 private void deleteAllRevenueInvoices(ProxyCallbackProgressListener proxyPL,                                       
                                            ScheduledProcessLogFile logProcessing,                                       
                                            int actionType,                                       
                                            long clusterID, long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo,
				            long maxGenerateDate, 
                                            boolean pwbCustomers, int pwbSelection, boolean allCustomers, 
                                            boolean pwbClients, boolean allClients,           
                                            long minClientNo, long maxClientNo,
                                            boolean areRevenueInvoices, 
                                            boolean anErrorOccurred) {         
        // Errors are logged and swallowed, so a failed cleanup never fails the revenue run.
        try { 
            if (anErrorOccurred) {
                showMessage(proxyPL, logProcessing, "An error ocurred, all revenue invoices will be deleted! "); 
            }
            showMessage(proxyPL, logProcessing,
                    "Started 'Step6: Remove the revenue invoices'. START Time: "
                    + sdfTime.format(Calendar.getInstance().getTime()));
            
            cleanupInvoices(proxyPL,   
                            actionType, /*cleanupActionType */
                            clusterID,
                            invoiceFrequencyID, 
                            minCustomerNo,
                            maxCustomerNo, -1/*divisionID*/, -1/*channelID*/,  
                            maxGenerateDate, -999/*cyclePeriodID*/, false/*lastPeriod*/, false /*manualInvoice_YN*/,
                            pwbCustomers, pwbSelection, allCustomers,
                            pwbClients, allClients,                            
                            minClientNo, maxClientNo,                           
                             areRevenueInvoices);
             showMessage(proxyPL, logProcessing,
                        "Ended 'Step6: Remove the revenue invoices'. END Time: "
                        + sdfTime.format(Calendar.getInstance().getTime()));
           
        } catch (Exception ex) {                   
                    showErrorMessage(proxyPL, logProcessing, "Error while removing the revenue invoices" + ex.getMessage() + " " + " Check error log!");
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error while removing the revenue invoices");
                   
        }
    }    
          
	/**
	 * Sends the message to the progress listener and the log file, each only when present.
	 * Priority 1 is for information, 2 for warnings and 3 for errors.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {	        
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            try {
                addToLog(fw, message, 1);
            } catch (IOException ex) {                
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }           
        }
	}
    
        protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {	        
            proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            try {
                addToLog(fw, message, 3);
            } catch (IOException ex) {                
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }           
        }
	}
    
        protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {	        
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            try {
                addToLog(fw, message, 2);
            } catch (IOException ex) {                
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }           
        }
	}
    protected void addToLog(ScheduledProcessLogFile fw, 
              String message) throws IOException {
		// -1 as the priority marks a line with no priority.
		addToLog(fw,message,-1);                 
	}
    /**
     * Log write errors from the file are swallowed after logging. Only an IOException from deeper
     * down reaches the callers, which catch it themselves.
     */
    protected void addToLog(ScheduledProcessLogFile fw, 
              String message,
			  int priority) throws IOException {
		if(logger.isInfoEnabled())
			logger.info(message);		
		try {  
            fw.addMessageLinePlusNewLine(message, priority);               
		} catch (ServerArchipelException ex) {                 
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
     
 
    /**
     *  After we generate the forecast, we fill the weekstatistics table.
     * @param invoiceHeaders
     * @param generateRevenueInvoices
     * @throws ServerArchipelException
     */
    public void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());                        
			pdWeekStatistics.fillWeekStatistics(trans, invoiceHeaders, generateRevenueInvoices);                      
	        trans.commit();
	    } catch (Exception ex) {                  
                  ExceptionHandlerServer.handle(ex);                        
		} finally{
			if (trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		} 
    }
}
