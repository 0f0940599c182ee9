/*
 * Produces the report of one invoice appendix. doPrintAppendix previews, prints or exports it
 * according to the operation given at construction, while doPrintAndExportAppendix always exports
 * to PDF and then prints unless the operation is EXPORT. Both send appendixes of report type 2 to
 * exportToCSV instead of the engine, and both let prepare choose the report file and set its three
 * parameters. The overloads without an engine create a fresh ReportEngineNew, so joining a print
 * batch across calls needs an engine passed in by the caller.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import org.apache.log4j.Logger;

/**
 * Prints, previews or exports the appendixes of an invoice: the appendix report (the accept giro
 * report for accept giro appendixes) for the invoice, in the language given. Appendixes of report
 * type 2 are not printed: they go into the CSV export of the export session.
 */
public class PrintAppendixesReports {

    private static final Logger logger = Logger.getLogger(PrintAppendixesReports.class);

    public static final String appendixesRPT = "Appendixes.rpt";

    /** accept giro appendix */
    private static final int ACCEPT_GIRO = 18;
    /** appendix exported to CSV */
    private static final int REPORT_TYPE_CSV = 2;

    private String languageCode;
    private long csvExportSessionNo;
    private int operation;

    /** Appendixes printed (PrintInvoiceReportNew.PRINT). */
    public PrintAppendixesReports(String languageCode, long csvExportSessionNo) {
        this(languageCode, csvExportSessionNo, PrintInvoiceReportNew.PRINT);
    }

    /** Appendixes previewed, printed or exported (PrintInvoiceReportNew.PREVIEW, PRINT, EXPORT). */
    public PrintAppendixesReports(String languageCode, long csvExportSessionNo, int operation) {
        this.languageCode = languageCode;
        this.csvExportSessionNo = csvExportSessionNo;
        this.operation = operation;
    }

    public void doPrintAppendix(InvoiceHeader ih, InvoiceAppendix ia) throws Exception {
        // With a fresh engine and no shared print job, each call is a job of its own.
        doPrintAppendix(new ReportEngineNew(null), ih, ia, false);
    }

    public void doPrintAppendix(InvoiceHeader ih, InvoiceAppendix ia, boolean useSamePrintJob) throws Exception {
        doPrintAppendix(new ReportEngineNew(null), ih, ia, useSamePrintJob);
    }

    public void doPrintAppendix(ReportEngineNew ren, InvoiceHeader ih, InvoiceAppendix ia) throws Exception {
        doPrintAppendix(ren, ih, ia, false);
    }

    /**
     * Prints (or previews, or exports) the appendix of the invoice with the report engine given;
     * with useSamePrintJob the report joins the print batch of the engine.
     */
    public void doPrintAppendix(ReportEngineNew ren, InvoiceHeader ih, InvoiceAppendix ia, boolean useSamePrintJob) throws Exception {
        // A CSV-type appendix never reaches the report engine. Without an export session, meaning
        // a number of 0 or less, nothing happens at all.
        if (ia.getReportType() == REPORT_TYPE_CSV) {
            exportToCSV();
            return;
        }
        prepare(ren, ih, ia);
        // Clearing the print batch starts a separate job. Keeping it lets an engine passed in by
        // the caller add this appendix to the batch it already holds.
        if (!useSamePrintJob) {
            ren.setPrintBatch(null);
        }
        switch (operation) {
        case PrintInvoiceReportNew.PREVIEW:
            PrintingEngineManager.getInstance().printPreview(ren);
            break;
        case PrintInvoiceReportNew.EXPORT:
            export(ren, ih, false);
            break;
        // Any operation other than PREVIEW and EXPORT prints.
        default:
            PrintingEngineManager.getInstance().print(ren, PrintInvoiceReportNew.PRINT);
            break;
        }
    }

    public void doPrintAndExportAppendix(InvoiceHeader ih, InvoiceAppendix ia, long debtorNr, String pdfExportPath, boolean docuWare) throws Exception {
        doPrintAndExportAppendix(new ReportEngineNew(null), ih, ia, debtorNr, pdfExportPath, docuWare);
    }

    /**
     * Exports the appendix of the invoice to PDF in the folder given (tagged with the invoice and
     * debtor numbers) and, unless the operation is an export, prints it too.
     */
    public void doPrintAndExportAppendix(ReportEngineNew ren, InvoiceHeader ih, InvoiceAppendix ia, long debtorNr, String pdfExportPath, boolean docuWare)
            throws Exception {
        if (ia.getReportType() == REPORT_TYPE_CSV) {
            exportToCSV();
            return;
        }
        prepare(ren, ih, ia);
        // The path and the invoice info are set before export, so export keeps them and does not
        // fall back to the plant setting or the header's debtor.
        ren.setPdfExportPath(pdfExportPath);
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 2, debtorNr));
        export(ren, ih, docuWare);
        // The batch is cleared after the export so that the print becomes a job of its own.
        if (operation != PrintInvoiceReportNew.EXPORT) {
            ren.setPrintBatch(null);
            PrintingEngineManager.getInstance().print(ren, PrintInvoiceReportNew.PRINT);
        }
    }

    /** The report of the appendix with the invoice, the appendix type and the language as parameters. */
    private void prepare(ReportEngineNew ren, InvoiceHeader ih, InvoiceAppendix ia) {
        // Appendix type 18 uses the accept giro report of PrintInvoiceReportNew, and every other
        // type uses Appendixes.rpt.
        ren.setReportFileName(ia.getInvoiceAppendixType() == ACCEPT_GIRO ? PrintInvoiceReportNew.acceptGiroRPT : appendixesRPT);
        ren.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(ih.getID()));
        ren.setParameter("{?PARAM_APPENDIXTYPE}", String.valueOf(ia.getInvoiceAppendixType()));
        // String.valueOf turns a null language code into the text null.
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
    }

    private void export(ReportEngineNew ren, InvoiceHeader ih, boolean docuWare) throws Exception {
        // Defaults fill only what the caller left unset: the invoice info gets the header's debtor
        // number, or 0 without a debtor, and the path comes from PDFEXPORTPATH of the current
        // plant.
        if (ren.getInvoiceInfo() == null) {
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 2, ih.getDebtor() == null ? 0 : ih.getDebtor().getNumber()));
        }
        if (ren.getPdfExportPath() == null) {
            ren.setPdfExportPath((String) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH"));
        }
        // The report server is connected before every export. The workstation code, or null
        // without workstation settings, is passed with the export, and the returned file name is
        // only logged.
        PrintingEngineManager.getInstance().connectReportServer();
        String file = PrintingEngineManager.getInstance().exportReportOnServer(ren, ABSSettings.getWorkstationSettings() == null ? null : ABSSettings.getWorkstationSettings().getCode(), docuWare);
        logger.debug("appendix of invoice " + ih.getInvoiceNumber() + " exported to " + file);
    }

    /** The appendixes of the CSV export session go to the CSV file on the server. */
    private void exportToCSV() {
        if (csvExportSessionNo <= 0) {
            return;
        }
        try {
            ProxyAppServer.getInstance().getBillingMgr().exportToCSV(csvExportSessionNo);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
}
