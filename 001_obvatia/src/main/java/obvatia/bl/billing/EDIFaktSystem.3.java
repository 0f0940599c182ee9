package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {
    private ABSResourceBundle res1;

    protected Session session;

    protected IPDInvoiceLineType pdInvoiceLineType;

    protected IPDBusinessUnit pdBusinessUnit;

    protected IPDPlant pdPlant;

    protected IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    /**
     * The quotes around the colons keep them as literal separators. The result looks like
     * 05.03.2024 14:07:09, 19 characters, which is padded to 24 in the report header.
     */
    protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat ("dd.MM.yyyy HH':'mm':'ss");

    private NumberFormat nf0;

    protected BusinessUnit businessUnit;
    private boolean hasEdiFaktOIO;
    private HashMap invoiceLineTypesDesc = null;

    /**
     * Export invoices to EDIFAKTOIO
     *
     * @param trans                         Dal Transaction
     * @param pl                            progress Listener
     * @param plantprocess                  PlantProcess
     * @param ediMethod                     ediMethod
     * @param fromDate                      fromDate
     * @param toDate                        toDate
     * @param minDebtorNr                   minDebtorNr
     * @param maxDebtorNr                   maxDebtorNr
     * @param minPayByNr                    minPayByNr
     * @param maxPayByNr                    maxPayByNr
     * @param minInvoiceFrequency           minInvoiceFrequency
     * @param maxInvoiceFrequency           maxInvoiceFrequency
     * @param minCluster                    minCluster
     * @param maxCluster                    maxCluster
     * @param invoiceJobSchedulerID         invoiceJobSchedulerID
     * @throws ServerArchipelException if the plant data cannot be loaded
     */
    public void exportInvoicesToEDIFaktOIO (Transaction trans, ProxyCallbackProgressListener pl,
                                            PlantProcess plantprocess, int ediMethod, Date fromDate, Date toDate,
                                            long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr,
                                            long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster,
                                            String maxCluster, long invoiceJobSchedulerID)
            throws ServerArchipelException {
        Plant plant = null;

        // Without a plant process, the plant comes from the session's current business unit, which
        // must be loaded first so getPlant() is filled in. With a process, the process's plant is
        // used directly.
        if (plantprocess == null) {
            businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
            pdBusinessUnit.loadInfo(trans, businessUnit);
            pdPlant.loadInfo(trans, businessUnit.getPlant());
            plant = businessUnit.getPlant();
        } else {
            plant = plantprocess.getPlant();
            pdPlant.loadInfo(trans, plant);
        }

        ArrayList types = pdInvoiceLineType.getCollection(trans, null);

        invoiceLineTypesDesc = new HashMap();

        for (Iterator tit = types.iterator(); tit.hasNext();) {
            InvoiceLineType ilt = (InvoiceLineType) tit.next();

            // Keys are the line type as a string. Missing language, description or description
            // text maps to an empty string, so lookups by type never return null for a known type.
            invoiceLineTypesDesc.put(String.valueOf(ilt.getType()),
                    ((ilt.getDescription(plant.getLanguage()) != null) &&
                    (plant.getLanguage() != null) &&
                    (ilt.getDescription(plant.getLanguage()).getDescription() != null))
                    ? ilt.getDescription(plant.getLanguage()).getDescription() : "");
        }

        try {
            // If the module check throws, the error is only logged and hasEdiFaktOIO keeps its
            // earlier value. On a fresh object that value is false, so the export is skipped.
            hasEdiFaktOIO = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTOIO");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTOIO");
        }

        // Plants without the EDIFAKTOIO module export nothing, and no log files are created.
        if (!hasEdiFaktOIO) {
            return;
        }

        boolean exportedFromScheduledProcess = (plantprocess != null);
        ScheduledProcessLogFile logEDI = null;
        ScheduledProcessLogFile logOIO = null;
        ScheduledProcessLogFile logERR = null;

        try {
            // Scheduled logging applies when a plant process is given or a scheduler ID is
            // positive. The same condition is repeated below to pick between the log files and the
            // progress listener, so these checks must stay in step.
            if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                logEDI = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_EDI",
                        ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                        3,
                        ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
                logOIO = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_OIO",
                        ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                        3,
                        ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
                logERR = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                        ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed",
                        3,
                        ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
            }

            String sExportDirName = AppServer.getInstance().getStringSettingValue(plant, "EDIFAKTDIRECTORY");

            // Without the export directory setting nothing is exported. The message goes to the
            // error log for scheduled runs, or to the progress listener when one is given.
            if (sExportDirName == null) {
                if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                    logERR.addMessageLine(res1.getString("sysSettingNotDefined"));
                } else {
                    if (pl != null) {
                        pl.setErrorMessage(res1.getString("sysSettingNotDefined"));
                    }
                }
                return;
            }

            File exportDirName = new File(sExportDirName);

            // The directory is created with any missing parents. Failure to create it ends up in
            // the general catch below, where it is logged and reported instead of propagated.
            if (!exportDirName.exists()) {
                boolean created = exportDirName.mkdirs();

                if (!created) {
                    throw new ServerArchipelException("File " + exportDirName.getName() + " cannot be created!");
                }
            }

            ArrayList invoices = new ArrayList();

            // Interactive runs filter by the given date, debtor, pay-by, frequency and cluster
            // ranges. Scheduled runs ignore those ranges and select only by invoiceJobSchedulerID.
            if (!exportedFromScheduledProcess) {
                invoices = pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(trans,
                        ediMethod,
                        fromDate,
                        toDate,
                        minDebtorNr,
                        maxDebtorNr,
                        minPayByNr,
                        maxPayByNr,
                        minInvoiceFrequency,
                        maxInvoiceFrequency,
                        minCluster,
                        maxCluster,
                        invoiceJobSchedulerID);
            } else {
                invoices = pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(trans, null,
                        invoiceJobSchedulerID);
            }

            String line1 = res1.getString("exportEDIOIO");
            String line2 = res1.getString("export")
                    + ' '
                    + res1.getString("date-time")
                    + ' '
                    + ABSUtil.getFixLengthString(dateTimeFormat1.format(new Date(System.currentTimeMillis())), 24);
            String line3 = res1.getString("user") + ' ' + session.getSysUserProfile().getName();
            // The first column is padded to 33 characters with the flag set, so this second header
            // line sits under the Bill To / Pay By columns above it.
            String line5 = formatString(res1.getString("Customer"), 33, true) + ' '
                    + formatString(res1.getString("Customer"), 10);
            // This is a line of 80 dashes, used both under the column headers and above the
            // totals.
            String lineSeparator = formatString("", 80, '-');
            StringBuffer headers = new StringBuffer("");
            // The column widths here (12, 10, 9, 9, 20, 8, 8) must match the widths used for each
            // invoice line in the loop, or the report columns drift.
            headers.append(formatString(res1.getString("Invoice") + ' ' + "#", 12) + ' ');
            headers.append(formatString(res1.getString("invDate"), 10) + ' ');
            headers.append(formatString(res1.getString("billTo"), 9, true) + ' ');
            headers.append(formatString(res1.getString("payBy"), 9) + ' ');
            headers.append(formatString(res1.getString("name"), 20) + ' ');
            headers.append(formatString(res1.getString("invAmt"), 8, true) + ' ');
            headers.append(formatString(res1.getString("currency"), 8, true) + ' ');

            if (!exportedFromScheduledProcess && (invoiceJobSchedulerID <= 0)) {
                if (pl != null) {
                    pl.setMessage(line1);
                    pl.setMessage(line2);
                    pl.setMessage(line3);
                    pl.setMessage("");
                    pl.setMessage(headers.toString());
                    pl.setMessage(line5);
                    pl.setMessage(lineSeparator);
                }
            } else {
                logEDI.addMessageLine(line1);
                logEDI.addMessageLine(line2);
                logEDI.addMessageLine(line3);
                logEDI.addMessageLine("");
                logEDI.addMessageLine(headers.toString());
                logEDI.addMessageLine(line5);
                logEDI.addMessageLine(lineSeparator);

                logOIO.addMessageLine(line1);
                logOIO.addMessageLine(line2);
                logOIO.addMessageLine(line3);
                logOIO.addMessageLine("");
                logOIO.addMessageLine(headers.toString());
                logOIO.addMessageLine(line5);
                logOIO.addMessageLine(lineSeparator);
            }

            int countOIO = 0;
            int countEDI = 0;

            try {
                if (invoices.size() > 0) {
                    Iterator it = invoices.iterator();

                    // The progress bar gets one unit per invoice. It is incremented only for
                    // non-null headers in interactive runs.
                    if (pl != null) {
                        pl.setNoOfUnitsBar(invoices.size());
                    }

                    while (it.hasNext()) {
                        InvoiceHeader ih = (InvoiceHeader) it.next();
                        StringBuffer ln = new StringBuffer("");

                        if (ih != null) {
                            // The returned method decides which scheduled log receives the summary
                            // line. A value of 3 counts toward the EDI log and 4 toward the OIO
                            // log. Any other value is written to neither log and counted in
                            // neither total.
                            int invoiceEDIMethod = writeInvoiceToFile(ih, exportDirName, logEDI, logOIO, logERR,
                                    exportedFromScheduledProcess);
                            // record the export date, per invoice or for the whole consolidated group
                            try {
                                // A header whose ID differs from its parent ID gets its own
                                // EDIDate set. A header that is its own parent is the
                                // consolidation root, so the date is set for the whole
                                // consolidated group in one call.
                                if (ih.getID() != ih.getParentInvoiceHeaderID()) {
                                    ((PDGenericInvoiceHeaderForExport) pdGenericInvoiceHeaderForExport).updateColumn(
                                            trans, "invoiceheaderediinfo", "InvoiceHeader_ID", ih.getID(),
                                            "EDIDate", new Date(System.currentTimeMillis()),
                                            1);
                                } else {
                                    pdGenericInvoiceHeaderForExport.updateEDIForConsolidatedInvoices(trans,
                                            ih.getID());
                                }
                                // Each invoice is committed on its own, so a failure on one
                                // invoice rolls back only that invoice's date update. Invoices
                                // already exported keep their date, and the loop goes on with the
                                // next invoice.
                                trans.commit();
                            } catch (Exception e) {
                                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                                trans.rollback();
                            }
                            ln.append(formatString(nf0.format(ih.getInvoiceNumber()), 12) + ' ');
                            ln.append(formatString(ih.getInvoiceDate().toString(), 10) + ' ');
                            ln.append(formatString(nf0.format(ih.getDebtor().getNumber()), 9, true) + ' ');

                            // When there is no pay-by customer, the pay-by number column is left
                            // blank and the debtor's name fills the name column.
                            if (ih.getPayByCustomer() != null) {
                                ln.append(formatString(nf0.format(ih.getPayByCustomer().getNumber()), 9) + ' ');
                                ln.append(formatString(ih.getPayByCustomer().getName(), 20) + ' ');
                            } else {
                                ln.append(formatString("", 9) + ' ');
                                ln.append(formatString(ih.getDebtor().getName(), 20) + ' ');
                            }

                            ln.append(formatString(String.valueOf(ih.getPayThisAmount()), 8, true) + ' ');
                            ln.append(formatString(ih.getCurrency().getCode(), 8, true) + ' ');

                            if (!exportedFromScheduledProcess && (invoiceJobSchedulerID <= 0)) {
                                if (pl != null) {
                                    pl.setMessage(ln.toString());
                                    pl.incrementBar();
                                }
                            } else {
                                // The EDI and OIO totals written at the end count only invoices
                                // logged here. Interactive runs report invoices.size() instead,
                                // which also includes null entries and invoices with other
                                // methods.
                                if (invoiceEDIMethod == 3) {
                                    logEDI.addMessageLine(ln.toString());
                                    countEDI++;
                                }

                                if (invoiceEDIMethod == 4) {
                                    logOIO.addMessageLine(ln.toString());
                                    countOIO++;
                                }
                            }
                        }
                    }
                }
            } catch (ProcessCancelledException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

                try {
                    if (exportedFromScheduledProcess) {
                        logERR.addMessageLine(ex.getMessage());
                    } else {
                        pl.setErrorMessage(ex.getMessage());
                    }
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                } catch (ProcessCancelledException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }

            if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                logEDI.addMessageLine(lineSeparator);
                logOIO.addMessageLine(lineSeparator);
            } else {
                if (pl != null) {
                    pl.setMessage(lineSeparator);
                }
            }

            if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                logEDI.addMessageLine(res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(countEDI));
                logOIO.addMessageLine(res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(countOIO));
            } else {
                if (pl != null) {
                    pl.setMessage(res1.getString("totalNumberOfInvoices") + ' ' + invoices.size());
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

            try {
                if (pl != null) {
                    // The error is shown only when a progress listener exists. Scheduled runs
                    // without a listener get the error only through the server log.
                    showMessage(pl, logERR, true, ex.getMessage(), exportedFromScheduledProcess);
                }
            } catch (IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        } finally {
            try {
                if (logEDI != null) {
                    logEDI.end();
                }

                if (logOIO != null) {
                    logOIO.end();
                }

                if (logERR != null) {
                    logERR.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }
    }
}
