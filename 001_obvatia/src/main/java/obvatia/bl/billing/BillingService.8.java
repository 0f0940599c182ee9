package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService
{

    private IPDPlant pdPlant;
    private IPDCreditCardTransaction pdCreditCardTransaction;
    private IPDCustomerActivities pdCustomerActivities;
    /**
     * SimpleDateFormat is not thread-safe, and this shared static instance is used by every call
     * of getCustomerActivitiesNotInvoced; for example 5 March 2024 14:07 formats as
     * "20240305_14h07".
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

    public MailSender getMailSender(Transaction trans, long plantID) throws Exception
    {
        Plant plant = new Plant(plantID);
        pdPlant.load(trans, plant);

        MailSender mailSender = new MailSender();
        String smtpServerName = null;
        int mailPort = 0;
        String mailUserName = null;
        String mailUserPass = null;

        ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");

        // Each missing setting throws with a message naming that setting and the plant code; msg
        // is rebuilt before each lookup so the error names the setting that failed.
        String msg = bundle.getString("System_Setting") + " " + "SMTPSERVERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");

        //smtp server name;
        smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
        // Settings are checked in order: server, user name, password, port; the first one missing
        // stops the method and the rest are not checked.
        if (smtpServerName == null)
        {
            throw new Exception(msg);
        }
        //mail user name
        msg = bundle.getString("System_Setting") + " " + "MAILUSERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
        if (mailUserName == null)
        {
            throw new Exception(msg);
        }
        //mail user pass
        msg = bundle.getString("System_Setting") + " " + "MAILUSERPASSWORD" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
        if (mailUserPass == null)
        {
            throw new Exception(msg);
        }

        //mail port
        msg = bundle.getString("System_Setting") + " " + "MAILPORT" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
        // getIntSettingValue gives 0 for a missing port, so a port configured as 0 is treated the
        // same as an undefined one.
        if (mailPort == 0)
        {
            throw new Exception(msg);
        }

        mailSender.setSmtpServer(smtpServerName);
        mailSender.setMailPort(mailPort);
        mailSender.setUserName(mailUserName);
        mailSender.setPassword(mailUserPass);

        return mailSender;
    }

    public void prepareCSVExport(Transaction trans, InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals,
            int appendixCsvType)
            throws ServerArchipelException
    {
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = new ExportInvoiceAppendixToCSV(getSession());
        // Type 30 exports the invoice, 36 the client CSV, and 37 the costs per wearer only when
        // the WEARERINVOICECATEGORY module is present; any other value exports nothing, without an
        // error.
        if (appendixCsvType == 30)
        {
            exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
        } else if (appendixCsvType == 36)
        {
            exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
        } else if (AppServer.getInstance().hasModule("WEARERINVOICECATEGORY") && appendixCsvType == 37)
        {
            exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
        }
    }

    public CreditCardTransaction findCreditCardTransaction(Transaction trans,
            long arTransactionID)
            throws ServerArchipelException
    {
        // The ID is looked up from the AR transaction ID, and the record is then loaded by that
        // ID.
        long id = HelperService.getIDByCode(trans, "CREDITCARDTRANSACTION", "ARTRANSACTION_ID", "CREDITCARDTRANSACTION_ID", arTransactionID);
        CreditCardTransaction obj = new CreditCardTransaction(id);
        pdCreditCardTransaction.loadInfo(trans, obj);
        return obj;
    }

    public ArrayList uploadRouteControlsFromPocketPC(Transaction trans, CallbackObject pl, Employee employee, ArrayList routeControls,
            ArrayList safety, String directory, String configVersion, ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust,
            ArrayList invTransPerCust, ArrayList invTransContractPerCust, RALogFile log, String plantCode, String pdaCode) throws ServerArchipelException
    {
        ProxyCallbackProgressListener proxyPL = null;

        if (pl != null)
        {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }

        try
        {
            if (proxyPL != null)
            {
                proxyPL.startProcess();
            }

            if (proxyPL != null)
            {
                proxyPL.setNoOfUnitsBar(routeControls.size());

                {
                    // configVersion must parse as a number whenever a listener is present; a
                    // NumberFormatException here is caught below and the whole upload returns
                    // null.
                    double vers = Double.parseDouble(configVersion);
                    // A log file is created here only for config version 12 or higher with no log
                    // passed in; older versions keep a null log, which writeInLog and the close
                    // below must tolerate.
                    if (vers >= 12)
                    {
                        if (log == null)
                        {
                            RouteAssistantWebServices ra = new RouteAssistantWebServices(this.getSession());
                            log = ra.createLogFile(this.getSession().getCurrentBusinessUnit().getPlant(), String.valueOf(employee.getPDANumber()), "Create log files for active Aync",
                                    this.getSession(), "RouteAssistant", "Upload from PDA");

                            // plantCode is replaced by the session plant's code only when the log
                            // was created here, so it matches the plant the log file belongs to.
                            plantCode = this.getSession().getCurrentBusinessUnit().getPlant().getCode();
                        }
                    }
                }

            }

            Iterator it = routeControls.iterator();
            ArrayList result = new ArrayList();

            while (it.hasNext())
            {
                RouteControlXML routeControl = (RouteControlXML) it.next();
                RouteControl rcimported = importRouteControl(proxyPL, trans, routeControl, safety, configVersion, garmentFlagsPerCust, garmToReplacePerCust, invTransPerCust, invTransContractPerCust, directory, log, plantCode, pdaCode);
                // A null from importRouteControl leaves that control out of the result but still
                // counts it on the progress bar.
                if (rcimported != null)
                {
                    result.add(rcimported);
                }
                // Commits after each route control, so a failure partway leaves the earlier
                // controls saved while the caller gets null instead of the partial result list.
                trans.commit();

                if (proxyPL != null)
                {
                    proxyPL.incrementBar();
                }
            }

            return result;
        } catch (ProcessCancelledException pce)
        {
            // Do nothing
        } catch (Exception ex)
        {
            if (proxyPL != null)
            {
                proxyPL.setErrorMessage(ex.getMessage());
            }
            
            writeInLog(log, ex.getMessage(), 3);
            
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

            return null;
        } finally
        {
            // The finally block runs on success, cancellation and error alike, so the END line is
            // always written and the progress listener is always ended before the log is closed.
            Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());
            SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy");

            writeInLog(log, "END import " + sdftLog.format(today), 1);

            if (proxyPL != null)
            {
                proxyPL.endProcess(getSession());
            }
            
            if(log != null)
            {
                log.close();
            }
        }

        // Reached only when ProcessCancelledException is caught: a cancelled upload returns null
        // like a failed one, but without an error message or log entry.
        return null;
    }

    public void getCustomerActivitiesNotInvoced(Transaction trans, long buId, Date invoicePeriodCloseDate)
    {
        ArrayList<CustomerActivities> custActiv = null;

        long absLogProcessJobID = -1L;

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();

        //destination where to write the logs
        int settingLogDestination = 1;
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
        {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        } else
        {
            folder = "INVOICE";
        }
        // settingLogDestination is fixed at 1, so this condition is false as written and
        // absLogProcessJobID stays -1.
        if (settingLogDestination > -1 && settingLogDestination != 1)
        {
            long workstation_id = this.getSession().getWorkstation() != null ? this.getSession().getWorkstation().getID() : -1L;
            long systemUser_ID = this.getSession().getSysUserProfile() != null ? this.getSession().getSysUserProfile().getID() : -1L;
            AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("MaintainInvoices", this.getSession().getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
            if (absLogProcessJob != null)
            {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        try
        {
            ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities", sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination, folder);

            //getting the list with CustomerActivities that has not been invoiced
            custActiv = pdCustomerActivities.getCustomerActivitiesNotInvoced(trans, buId, invoicePeriodCloseDate);

            // Nothing is logged when every activity has been invoiced.
            if (!custActiv.isEmpty())
            {
                custActiv.forEach((x)
                        ->
                {
                    String msg;
                    try
                    {
                        // An IOException from writing one line is logged and the loop continues
                        // with the next activity.
                        msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName() + "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: " + x.getCutOffDate().toString();
                        addToLog(proxyPL, logProcessing, msg, 1);
                    } catch (IOException ex)
                    {
                        ExceptionHandlerServer.addToLog(ex.getMessage());
                    }
                });

            }
        } catch (ServerArchipelException ex)
        {
            ex.printStackTrace();
            ExceptionHandlerServer.addToLog(ex.getMessage());
        }
    }

    /**
     * The message goes to the progress listener first and then to the log file, with the same
     * priority passed through.
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority) throws IOException
    {
        try
        {
            if (proxyPL != null)
            {
                proxyPL.setMessage(message);
            }
            // A ServerArchipelException from the file write is logged and not rethrown; only an
            // IOException reaches the caller.
            fw.addMessageLine(message, priority, true);
        } catch (ServerArchipelException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

}
