/*
 * Prints, previews or exports delivery notes, container stickers, packing notes and consignment
 * notes. Each path prepares a ReportEngineNew with a report file, a printer and parameters, then
 * hands it to PrintingEngineManager. Most paths look up a FormPrintConfiguration by dialog or form
 * name and workstation, which may supply the printer, the preview flag and the copy count. Each
 * note becomes one or more ReportParam rows that the application access manager stores under one
 * report run ID, which the report receives as {?PARAM_REPORT_RUN_ID}. The constructor reads
 * company, module and database settings once into fields that steer later calls, such as splitting
 * notes by origin for the BUB database and sending LAV and LST container stickers down ASCII
 * paths. Batch methods reuse one engine across several print calls, so the order of those calls
 * decides which report file each call ends up using.
 */
package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.plant.FormLayout;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The settings fields are filled only by the constructor and have no setters, so a server setting
 * changed later reaches printing only through a newly built instance.
 */
public class PrintDeliveryNoteReport {
    /**
     * Default delivery note report. printDeliveryNoteReport swaps to the airplane tag only when
     * the engine's file name equals this exact value, so an engine holding any other file name is
     * never swapped.
     */
    public static final String deliveryNoteRPT = "DeliveryNote.rpt";
    
    /**
     * Default container sticker report, used when no engine is passed or the engine has no file
     * name. The sticker configuration lookup is keyed on the engine's file name, so this name also
     * selects the sticker print configuration.
     */
    public static final String containerStickerRPT = "ContainerSticker.rpt";
    
    /**
     * Report used by printPackingNotes, which builds its own engine with this file every time.
     */
    public static final String packingNoteRPT = "Packingnote.rpt";
    
    public static final String CORRECTIONTICKET_RPT = "CorrectionTicket.rpt";
    
    /**
     * Replaces deliveryNoteRPT when the database is BUB and the note origin is not 2. Several
     * batch paths turn it back into deliveryNoteRPT before printing notes of origin 2.
     */
    public static final String airplaneTagRPT = "AirplaneTag.rpt";
    
    /**
     * Sort codes that sortOrder carries into number1 of every delivery note ReportParam row. This
     * class stores and forwards the value without reading it.
     */
    public final static int SORT_ON_NOTENUMBER = 0;
    
    public final static int SORT_ON_ROUTENUMBER_STOPNUMBER = 1;
    
    public final static int SORT_ON_STOPNUMBER = 2;
    
    /**
     * Set at construction; the constructors without a sort argument use SORT_ON_NOTENUMBER.
     */
    private int sortOrder = SORT_ON_NOTENUMBER;
    
    /**
     * When true, the six-argument printDeliveryNotesRpt keeps the caller's preview flag instead of
     * the configured one, while the configured printer and copy count still apply. No other path
     * reads it.
     */
    private boolean overwriteConfiguredPreview = false;
    
    public final static int PREVIEW = 1;
    
    public final static int PRINT = 2;
    
    /**
     * Filled from the configuration manager, and reset to an empty string when that call fails. It
     * is compared case-insensitively with the LAV and LST codes to route container stickers to the
     * ASCII paths.
     */
    private String companyShortName = "";
    
    /**
     * Comes from the PRINTDELNOTEPERCONTAINER setting and stays false if reading it fails. When
     * true, each delivery note's container count is fetched, and a count above 1 yields one
     * ReportParam row per container instead of a single row.
     */
    private boolean printOneContainerPerDelNote = false;
    
    /**
     * True when the current plant has the POINTOFSALE module. Every delivery note and container
     * sticker row carries it as "Y" or "N" in stringValue1.
     */
    private boolean hasPointOfSaleModule;
    
    private Window focusedWindow;
    
    /**
     * Form key for the print configuration lookups. It is null when the object is built through a
     * constructor without a name. Only printDeliveryNotesRpt replaces a null here with the
     * currently opened form; the other lookups pass it unchanged.
     */
    private String dlgPrintName;
    
    /**
     * True when the server's database code equals the BUB code, ignoring case. It makes delivery
     * note batches split rows by origin and lets printDeliveryNoteReport swap in the airplane tag.
     */
    protected boolean isCustomerBUB;
    
    /**
     * Delegates with the default sort on note number and no preview override.
     */
    public PrintDeliveryNoteReport(String dlgPrintName, int operation) {
        this(dlgPrintName, operation, SORT_ON_NOTENUMBER);
    }
    
    public PrintDeliveryNoteReport(String dlgPrintName, int operation, int sortOrder) {
        this(dlgPrintName, operation, sortOrder, false);
    }
    
    /**
     * Leaves dlgPrintName null, so configuration lookups run with a null form name, except in
     * printDeliveryNotesRpt, which falls back to the current form.
     */
    public PrintDeliveryNoteReport(int operation) {
        this(null, operation, SORT_ON_NOTENUMBER);
    }
    
    public PrintDeliveryNoteReport(int operation, int sortOrder) {
        this(null, operation, sortOrder, false);
    }
    
    public PrintDeliveryNoteReport(int operation, int sortOrder, boolean overwriteConfiguredPreview) {
        this(null, operation, sortOrder, overwriteConfiguredPreview);
    }
    
    /**
     * Every constructor ends here. Each server lookup has its own try, so one failure leaves the
     * other fields at their defaults. The first three failures go to ExceptionHandler, while a
     * failed database code lookup silently leaves isCustomerBUB false.
     */
    public PrintDeliveryNoteReport(String dlgPrintName, int operation, int sortOrder, boolean overwriteConfiguredPreview) {
        this.dlgPrintName = dlgPrintName;
        this.sortOrder = sortOrder;
        this.overwriteConfiguredPreview = overwriteConfiguredPreview;
        try {
            companyShortName = ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            companyShortName = "";
        }
        printOneContainerPerDelNote = false;
        try {
            printOneContainerPerDelNote = ProxyAppServer.getInstance().getBooleanSettingValue("PRINTDELNOTEPERCONTAINER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            // The module is checked for the plant of the current business unit, so the flag
            // reflects the business unit that is active when the object is built.
            hasPointOfSaleModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            hasPointOfSaleModule = false;
        }
        isCustomerBUB = false;
        try {
            // equalsIgnoreCase is called on the BUB code, so a null database code yields false
            // rather than an exception.
            isCustomerBUB = CustomerCode.BUB.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            isCustomerBUB = false;
        }
    }
    
    /**
     * Returns false unconditionally in this class.
     */
    public boolean isPrintASCIIReport() {
        return false;
    }
    
    /**
     * Prints one note as ASCII, using noOfColi as the copy count. Exceptions from the server call
     * go to ExceptionHandler, and the method then returns normally.
     */
    public void printASCIIDeliveryNoteReport(long noteNumber, int noOfColi) throws Exception {
        try {
            ArrayList notes = new ArrayList();
            notes.add(Long.valueOf(noteNumber));
            printASCIIReport(notes, true, noOfColi);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
    }
    
    /**
     * passNumbers tells the delivery manager that the list holds note numbers; the callers here
     * pass Long note numbers and true.
     */
    private void printASCIIReport(ArrayList notes, boolean passNumbers, int copies) throws Exception {
        ProxyAppServer.getInstance().getDeliveryMgr().printASCIIDeliveryNote(null, notes, copies, passNumbers);
    }
    
    /**
     * Passes withEngineReset = true, so the caller's engine is replaced by a fresh
     * DeliveryNote.rpt engine, and any printer set on it is lost unless printerName is given.
     */
    public void printDeliveryNoteReport(ReportEngineNew ren, String printerName, long reportRunID, boolean mentionReprint, String lang, boolean filter, boolean preview, int noCopies) throws Exception {
        printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, lang, filter, preview, noCopies, true);
    }
    
    public void printDeliveryNoteReport(ReportEngineNew ren, String printerName, long reportRunID, boolean mentionReprint, String lang, boolean filter, boolean preview, int noCopies, boolean withEngineReset) throws Exception {
        printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, lang, filter, preview, noCopies, withEngineReset, "", -1, -1);
    }
    
    /**
     * Sets packingNoteOrigin to -1, which is not 2, so on the BUB database a DeliveryNote.rpt
     * engine is swapped to the airplane tag.
     */
    public void printDeliveryNoteReport(ReportEngineNew ren, String printerName, long reportRunID, boolean mentionReprint, String lang, boolean filter, boolean preview, int noCopies, boolean withEngineReset, String pdfExportPath, long noteNumber, long customerNumber) throws Exception {
        printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, lang, filter, preview, noCopies, withEngineReset, pdfExportPath, noteNumber, customerNumber, -1);
    }
    
    /**
     * The engine is chosen in a fixed order. A preview always starts from a new engine, so a
     * caller's printer name is dropped for previews, while its report file is kept. Otherwise a passed engine
     * keeps its file name, and a default is set only when it has none. withEngineReset then
     * replaces whatever was chosen. The shorter overloads pass withEngineReset = true and
     * packingNoteOrigin = -1.
     */
    public void printDeliveryNoteReport(ReportEngineNew ren, String printerName, long reportRunID, boolean mentionReprint, String lang, boolean filter, boolean preview, int noCopies, boolean withEngineReset, String pdfExportPath, long noteNumber, long customerNumber, long packingNoteOrigin) throws Exception {
        // Example: a preview with an engine set to ContainerSticker.rpt builds a new engine for
        // ContainerSticker.rpt. A print with an engine whose file name is null sets
        // DeliveryNote.rpt on that same engine and keeps its printer.
        if (ren == null || preview) {
            ren = new ReportEngineNew(ren != null && ren.getReportFileName() != null ? ren.getReportFileName() : deliveryNoteRPT);
        }
        else {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(deliveryNoteRPT);
            }
        }
        if (withEngineReset) {
            ren = new ReportEngineNew(deliveryNoteRPT);
        }
        // BUB prints an airplane tag instead of a delivery note, except for notes of origin 2
        if (isCustomerBUB && packingNoteOrigin != 2) {
            if (deliveryNoteRPT.equals(ren.getReportFileName())) {
                ren.setReportFileName(airplaneTagRPT);
            }
        }
        // All report parameters are strings. lang goes through String.valueOf, so a null language
        // code arrives as the text "null".
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?REPRINT}", String.valueOf(mentionReprint));
        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filter));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(lang));
        // A null printerName leaves whatever printer the engine already holds, which for a freshly
        // built engine is its own default.
        if (printerName != null) {
            ren.setPrinterName(printerName);
        }
        printThroughReportEngine(ren, noCopies, preview);
    }
    
    /**
     * Builds the same four delivery note parameters as printDeliveryNoteReport, but exports the
     * report as a PDF on the report server under the workstation code instead of printing it. This
     * path does no BUB airplane tag swap.
     */
    public void createPDFDeliveryNoteReport(ReportEngineNew ren, String printerName, long reportRunID, boolean mentionReprint, String lang, boolean filter, boolean withEngineReset, String pdfExportPath, long noteNumber, long customerNumber) throws Exception {
        if (ren == null) {
            ren = new ReportEngineNew(deliveryNoteRPT);
        }
        else {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(deliveryNoteRPT);
            }
        }
        // With withEngineReset true, the engine prepared above is dropped and a new
        // DeliveryNote.rpt engine takes its place.
        if (withEngineReset) {
            ren = new ReportEngineNew(deliveryNoteRPT);
        } else
        {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(deliveryNoteRPT);
            }
        }
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?REPRINT}", String.valueOf(mentionReprint));
        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filter));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(lang));
        if (printerName != null) {
            ren.setPrinterName(printerName);
        }
        // The export path and the invoice info, built from the note number and customer number,
        // are set on the engine before the export.
        ren.setPdfExportPath(pdfExportPath);
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(noteNumber, 4, customerNumber));
        // The server connection is opened before the export, on every call.
        PrintingEngineManager.getInstance().connectReportServer();
        PrintingEngineManager.getInstance().exportReportOnServer(ren, ABSSettings.getWorkstationSettings().getCode(), false);
    }
    
    /**
     * The copy count is set only for real printing; a preview ignores noCopies.
     */
    public void printThroughReportEngine(ReportEngineNew ren, int noCopies, boolean preview) throws Exception {
        if (!preview) {
            ren.setNoOfCopies(noCopies);
            PrintingEngineManager.getInstance().print(ren);
        }
        else {
            PrintingEngineManager.getInstance().printPreview(ren);
        }
    }
    
    public void printContainerStickerReport(ReportEngineNew ren, String languageCode, long pnID, int coli) throws Exception {
        printContainerStickerReport(ren, languageCode, pnID, coli, false);
    }
    
    /**
     * Does nothing when coli is below 1. LAV and LST companies bypass the report engine. Otherwise
     * the sticker configuration can supply the printer, preview flag and copies; without a
     * configuration, stickers print directly, without preview, in one copy.
     */
    public void printContainerStickerReport(ReportEngineNew ren, String languageCode, long pnID, int coli, boolean throwException) throws Exception {
        if (coli < 1) {
            return;
        }
        if (CustomerCode.LAV.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.LST.getCode().equalsIgnoreCase(companyShortName)) {
            printContainerStickerASCIIReport(pnID, coli);
            return;
        }
        if (ren == null) {
            ren = new ReportEngineNew(containerStickerRPT);
        }
        else {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(containerStickerRPT);
            }
        }
        FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
        Printer printer = null;
        boolean bPreview = false;
        int noCopies = 1;
        if (hasConfig != null) {
            printer = hasConfig.getPrinter();
            if (printer != null) {
                ren.setPrinterName(printer.getName());
            }
            // Applied after the shared printer, so a workstation-local printer wins when both are
            // configured.
            PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
            if (localPrinter != null) {
                ren.setPrinterName(localPrinter.getPrinterName());
            }
            bPreview = hasConfig.isPreview();
            noCopies = hasConfig.getNumberOfCopies();
        }
        printOneContainerStickerReport(ren, languageCode, pnID, coli, noCopies, bPreview, throwException);
    }
    
    /**
     * LST stickers go through a dedicated client that prints within a thread. Every other company
     * that reaches here goes through the delivery manager, whose failures are reported and
     * swallowed.
     */
    private void printContainerStickerASCIIReport(long pnID, int coli) {
        if (CustomerCode.LST.getCode().equalsIgnoreCase(companyShortName)) {
            PrintASCIIContainerStickerLSTClient lst = new PrintASCIIContainerStickerLSTClient();
            lst.printStickersWithinThread(pnID, coli);
            return;
        }
        try {
            ProxyAppServer.getInstance().getDeliveryMgr().printASCIIContainerStickers(null, pnID, coli);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
    }
    
    /**
     * Uses the configured preview flag, which is true when no configuration exists, and never
     * marks the report as a reprint.
     */
    public boolean printDeliveryNote(ReportEngineNew ren, PackingNote pn) throws Exception {
        return printDeliveryNoteRpt(ren, pn);
    }
    
    /**
     * Forces the caller's preview flag over the configured one; the printer and copies still come
     * from the configuration.
     */
    public boolean printDeliveryNote(ReportEngineNew ren, PackingNote pn, boolean preview) throws Exception {
        return printDeliveryNoteRpt(ren, pn, true, preview);
    }
    
    /**
     * Goes through the variant that also handles PDF export for email-flagged departments and
     * resets an airplane tag engine for origin 2 notes.
     */
    public boolean printDeliveryNote(ReportEngineNew ren, PackingNote pn, boolean preview, boolean mentionReprint) throws Exception {
        return printDeliveryNoteRpt(ren, pn, true, preview, mentionReprint);
    }
    
    private boolean printDeliveryNoteRpt(ReportEngineNew ren, PackingNote pn) throws Exception {
        return printDeliveryNoteRpt(ren, pn, false, false);
    }
    
    /**
     * Returns false when the customer has no language or when anything inside the try fails, while
     * exceptions from the language lookups before the try reach the caller. A customer language
     * that does not translate descriptions is replaced by the plant language, reloaded through
     * genericLoad, and filtering on the customer language is turned off.
     */
    private boolean printDeliveryNoteRpt(ReportEngineNew ren, PackingNote pn, boolean useDefaultPreview, boolean defaultPreview) throws Exception {
        boolean filterOnLanguage = true;
        Language language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(pn.getCustomer().getID());
        if (language == null) {
            return false;
        }
        if (!language.isTranslateDescription()) {
            language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            filterOnLanguage = false;
        }
        String languageCode = language.getCode();
        try {
            if (ren == null) {
                ren = new ReportEngineNew(deliveryNoteRPT);
            }
            else {
                if (ren.getReportFileName() == null) {
                    ren.setReportFileName(deliveryNoteRPT);
                }
            }
            // Without a configuration, the note is previewed in one copy.
            boolean bPreview = true;
            int noCopies = 1;
            FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
            Printer printer = null;
            String printerName = null;
            if (hasConfig != null) {
                printer = hasConfig.getPrinter();
                if (printer != null) {
                    ren.setPrinterName(printer.getName());
                    printerName = printer.getName();
                }
                // Set after the shared printer, so the local printer name wins both on the engine
                // and in the printerName passed on.
                PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
                if (localPrinter != null) {
                    ren.setPrinterName(localPrinter.getPrinterName());
                    printerName = localPrinter.getPrinterName();
                }
                bPreview = hasConfig.isPreview();
                noCopies = hasConfig.getNumberOfCopies();
            }
            ArrayList parameters = new ArrayList();
            ReportParam rp;
            int noOfContainers = 0;
            // The container count is fetched only when the per-container setting is on; otherwise
            // noOfContainers stays 0 and the single-row branch runs.
            if (printOneContainerPerDelNote) {
                noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(pn.getID());
            }
            // Example: a note with 3 containers gives the rows (note, 1), (note, 2) and (note, 3),
            // while a count of 0 or 1 gives only (note, 1).
            if (noOfContainers > 1) {
                for (int k = 1; k <= noOfContainers; k++) {
                    rp = new ReportParam(pn.getNoteNumber(), k, languageCode);
                    rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                    rp.setNumber1Value(sortOrder);
                    parameters.add(rp);
                }
            }
            else {
                rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
                rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                rp.setNumber1Value(sortOrder);
                parameters.add(rp);
            }
            // All rows are stored together, and the returned run ID is what the report receives to
            // reach them.
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            // withEngineReset false keeps the configured engine and printer. useDefaultPreview
            // decides whether the caller's preview flag or the configured one is used, and the
            // note origin controls the BUB airplane tag swap.
            printDeliveryNoteReport(ren, printerName, reportRunID, false, languageCode, filterOnLanguage, useDefaultPreview ? defaultPreview : bPreview, noCopies, false, "", -1, -1, pn.getOrigin());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }
        return true;
    }
    
    /**
     * Same flow as the four-argument variant, plus a reprint mark, a reset for origin 2 and PDF
     * export details for email-flagged departments.
     */
    private boolean printDeliveryNoteRpt(ReportEngineNew ren, PackingNote pn, boolean useDefaultPreview, boolean defaultPreview, boolean mentionReprint) throws Exception {
        boolean filterOnLanguage = true;
        Language language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(pn.getCustomer().getID());
        if (language == null) {
            return false;
        }
        if (!language.isTranslateDescription()) {
            language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            filterOnLanguage = false;
        }
        String languageCode = language.getCode();
        try {
            if (ren == null) {
                ren = new ReportEngineNew(deliveryNoteRPT);
            }
            else {
                if (ren.getReportFileName() == null) {
                    ren.setReportFileName(deliveryNoteRPT);
                }
            }
            // An engine left on the airplane tag is reset for origin 2 notes before the
            // configuration lookup, so both the lookup and the print use the delivery note file
            // name.
            if (pn.getOrigin() == 2 && airplaneTagRPT.equals(ren.getReportFileName())) {
                ren.setReportFileName(deliveryNoteRPT);
            }
            boolean bPreview = true;
            int noCopies = 1;
            FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
            Printer printer = null;
            String printerName = null;
            if (hasConfig != null) {
                printer = hasConfig.getPrinter();
                if (printer != null) {
                    ren.setPrinterName(printer.getName());
                    printerName = printer.getName();
                }
                PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
                if (localPrinter != null) {
                    ren.setPrinterName(localPrinter.getPrinterName());
                    printerName = localPrinter.getPrinterName();
                }
                bPreview = hasConfig.isPreview();
                noCopies = hasConfig.getNumberOfCopies();
            }
            ArrayList parameters = new ArrayList();
            ReportParam rp;
            int noOfContainers = 0;
            if (printOneContainerPerDelNote) {
                noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(pn.getID());
            }
            if (noOfContainers > 1) {
                for (int k = 1; k <= noOfContainers; k++) {
                    rp = new ReportParam(pn.getNoteNumber(), k, languageCode);
                    rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                    rp.setNumber1Value(sortOrder);
                    parameters.add(rp);
                }
            }
            else {
                rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
                rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                rp.setNumber1Value(sortOrder);
                parameters.add(rp);
            }
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            // A failed setting lookup is reported and leaves the path null.
            String pdfExportPath = null;
            try {
                pdfExportPath = ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            boolean exportDNToPDF = false;
            Customer cust = null;
            // getDepartment() is read without a null check, so a note with a distribution point
            // needs a department here.
            if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment().isDelNoteToEmail()) {
                cust = pn.getDistributionPoint().getDepartment().getCustomer();
                exportDNToPDF = true;
            }
            long pnNumber = -1;
            long custNumber = -1;
            // Both preview flags are cleared, so whichever one useDefaultPreview selects, an
            // email-flagged note is printed, not previewed.
            if (exportDNToPDF) {
                bPreview = false;
                defaultPreview = false;
                pnNumber = pn.getNoteNumber();
                custNumber = cust.getNumber();
            }
            // Passes the caller's reprint flag, where the four-argument variant passes false.
            printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, useDefaultPreview ? defaultPreview : bPreview, noCopies, false, pdfExportPath, pnNumber, custNumber, pn.getOrigin());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }
        return true;
    }
    
    /**
     * With no workstation, the notes are previewed; otherwise the delivery note configuration of
     * the current form decides, with preview when none exists. This flag is only a starting value,
     * because printDeliveryNotesRpt looks the configuration up again and takes the preview flag
     * from it unless overwriteConfiguredPreview is set.
     */
    public void printDeliveryNotes(ReportEngineNew ren, ArrayList notes) throws Exception {
        Workstation ws = ABSSettings.getWorkstationSettings();
        if (ws == null) {
            printDeliveryNotesRpt(ren, notes, true);
            return;
        }
        String currentOpenedForm = ABSSettings.getCurrentOpenedForm();
        FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration(currentOpenedForm, deliveryNoteRPT, ws);
        if (fpc == null) {
            printDeliveryNotesRpt(ren, notes, true);
        } else {
            printDeliveryNotesRpt(ren, notes, fpc.isPreview());
        }
    }
    
    public void printDeliveryNotes(ReportEngineNew ren, ArrayList notes, boolean preview) throws Exception {
        printDeliveryNotesRpt(ren, notes, preview);
    }
    
    public void printDeliveryNotes(ReportEngineNew ren, ArrayList notes, boolean preview, boolean mentionReprint) throws Exception {
        printDeliveryNotesRpt(ren, notes, preview, mentionReprint);
    }
    
    /**
     * A null or empty list prints nothing. Otherwise all note numbers go to the server in one
     * ASCII request with one copy.
     */
    public void printASCIIDeliveryNotes(ArrayList notes) throws Exception {
        ArrayList numbers = new ArrayList();
        if (notes != null && notes.size() > 0) {
            PackingNote pn;
            Iterator it = notes.iterator();
            while (it.hasNext()) {
                pn = (PackingNote)it.next();
                numbers.add(Long.valueOf(pn.getNoteNumber()));
            }
            printASCIIReport(numbers, true, 1);
        }
    }
    
    public void printDeliveryNotesRpt(ReportEngineNew ren, ArrayList notes, boolean preview) throws Exception {
        printDeliveryNotesRpt(ren, notes, preview, false);
    }
    
    public void printDeliveryNotesRpt(ReportEngineNew ren, ArrayList notes, boolean preview, boolean mentionReprint) throws Exception {
        printDeliveryNotesRpt(ren, notes, preview, mentionReprint, false);
    }
    
    /**
     * Chains into the six-argument variant with DeliveryNote.rpt as the report.
     */
    public void printDeliveryNotesRpt(ReportEngineNew ren, ArrayList notes, boolean preview, boolean mentionReprint, boolean reprintNote) throws Exception {
        printDeliveryNotesRpt(ren, notes, preview, mentionReprint, false, deliveryNoteRPT);
    }
    
    /**
     * Unlike the single-note paths, the report file name is set to reportName even on a passed
     * engine, replacing whatever the engine held.
     */
    public void printDeliveryNotesRpt(ReportEngineNew ren, ArrayList notes, boolean preview, boolean mentionReprint, boolean reprintNote, String reportName) throws Exception {
        if (ren == null)  {
            ren = new ReportEngineNew(reportName);
        }
        else {
            ren.setReportFileName(reportName);
        }
        Language language = null;
        boolean filterOnLanguage = true;
        boolean bPreview = preview;
        int noCopies = 1;
        FormPrintConfiguration hasConfig = null;
        // From RouteStatusControl, the lookup tries that form's configuration first and falls back
        // to the MaintainDeliveryNotes configuration.
        if (ABSSettings.getCurrentOpenedForm() != null && ABSSettings.getCurrentOpenedForm().equalsIgnoreCase("RouteStatusControl")) {
            hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration("RouteStatusControl", ren.getReportFileName(), ABSSettings.getWorkstationSettings());
            if (hasConfig == null) {
                hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration("MaintainDeliveryNotes", ren.getReportFileName(), ABSSettings.getWorkstationSettings());
            }
        }
        else {
            // Other forms use dlgPrintName, or the currently opened form when dlgPrintName is
            // null.
            hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration((dlgPrintName != null ? dlgPrintName : ABSSettings.getCurrentOpenedForm()), ren.getReportFileName(), ABSSettings.getWorkstationSettings());
        }
        Printer printer = null;
        String printerName = null;
        if (hasConfig != null) {
            printer = hasConfig.getPrinter();
            if (printer != null) {
                ren.setPrinterName(printer.getName());
                printerName = printer.getName();
            }
            PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
            if (localPrinter != null) {
                ren.setPrinterName(localPrinter.getPrinterName());
                printerName = localPrinter.getPrinterName();
            }
            if (!overwriteConfiguredPreview) {
                bPreview = hasConfig.isPreview();
            }
            noCopies = hasConfig.getNumberOfCopies();
        }
        PackingNote pn;
        String languageCode = "";
        // The language is looked up only when the customer differs from the previous note's, so a
        // list sorted by customer needs fewer lookups; customers A, A, B, A trigger three lookups.
        long prevCustID = -1;
        ArrayList parameters = new ArrayList();
        ArrayList<ReportParam> parametersOriginGeneratedOutscan = new ArrayList<ReportParam>();
        ArrayList<ReportParam> parametersOriginNonGeneratedOutscan = new ArrayList<ReportParam>();
        int noOfContainers;
        ReportParam rp;
        if (notes != null) {
            Iterator it = notes.iterator();
            while (it.hasNext()) {
                pn = (PackingNote)it.next();
                try {
                    if (prevCustID != pn.getCustomer().getID()) {
                        prevCustID = pn.getCustomer().getID();
                        language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(prevCustID);
                    }
                } catch (Exception ex) {
                    language = null;
                    prevCustID = -1;
                }
                // Once any note sets filterOnLanguage to false, it stays false for the whole
                // batch, and languageCode ends as the last note's code. Both are passed once per
                // print run.
                if (language == null || !language.isTranslateDescription()) {
                    language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                    language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
                    filterOnLanguage = false;
                }
                languageCode = language.getCode();
                noOfContainers = 0;
                if (printOneContainerPerDelNote) {
                    noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(pn.getID());
                }
                if (noOfContainers > 1) {
                    for (int k = 1; k <= noOfContainers; k++) {
                        rp = new ReportParam(pn.getNoteNumber(), k, languageCode);
                        rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                        rp.setNumber1Value(sortOrder);
                        // On BUB, rows are split by note origin so each group can be printed with
                        // its own origin; other databases collect all rows in one list.
                        if (isCustomerBUB) {
                            if (pn.getOrigin() == 2) {
                                parametersOriginGeneratedOutscan.add(rp);
                            } else {
                                parametersOriginNonGeneratedOutscan.add(rp);
                            }
                        } else {
                            parameters.add(rp);
                        }
                    }
                }
                else {
                    rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
                    rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                    rp.setNumber1Value(sortOrder);
                    if (isCustomerBUB) {
                        if (pn.getOrigin() == 2) {
                            parametersOriginGeneratedOutscan.add(rp);
                        } else {
                            parametersOriginNonGeneratedOutscan.add(rp);
                        }
                    } else {
                        parameters.add(rp);
                    }
                }
            }
        }
        long reportRunID;
        // A non-BUB list with no rows falls into the else branch, where both origin lists are
        // empty, so nothing is printed. Previews here print one copy; real prints use the
        // configured copy count.
        if (!isCustomerBUB && parameters.size() > 0) {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            if (bPreview) {
                printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, true, 1, false);
            }
            else {
                printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, false, noCopies, false);
            }
        } else {
            // The order matters. A real print changes ren in place, and once the second call swaps
            // DeliveryNote.rpt to AirplaneTag.rpt nothing swaps it back, so the reverse order
            // would print origin 2 notes as airplane tags too. Previews build a new engine from
            // ren's file name, leaving ren unchanged.
            if (parametersOriginGeneratedOutscan.size() > 0) {
                reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersOriginGeneratedOutscan);
                if (bPreview) {
                    printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, true, 1, false, "", -1, -1, 2);
                }
                else {
                    printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, false, noCopies, false, "", -1, -1, 2);
                }
            }
            if (parametersOriginNonGeneratedOutscan.size() > 0) {
                reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersOriginNonGeneratedOutscan);
                if (bPreview) {
                    printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, true, 1, false, "", -1, -1, -1);
                }
                else {
                    printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, filterOnLanguage, false, noCopies, false, "", -1, -1, -1);
                }
            }
        }
    }
    
    /**
     * For each note in an email-flagged department, a delivery note PDF is exported on the report
     * server and the packing note's email status is updated. Notes with a consignment note and an
     * email flag at customer, department or delivery point level also get a ConsignmentNote PDF,
     * but only when an export path is configured. Nothing is printed or previewed.
     */
    public void createPDFDeliveryNotesRpt(ReportEngineNew ren, ArrayList notes) throws Exception {
        if (ren == null) {
            ren = new ReportEngineNew(deliveryNoteRPT);
        }
        else {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(deliveryNoteRPT);
            }
        }
        Language language = null;
        boolean filterOnLanguage = true;
        
        // No printer and a single copy, since this method only exports the engine's report.
        ren.setPrinterName(null);
        ren.setNoOfCopies(1);
        
        // ren is replaced by a consignment note engine below; keep the delivery note engine apart
        ReportEngineNew deliveryNoteEngine = ren;
        
        String printerName = null;
        
        String pdfExportPath = null;
        try {
            pdfExportPath = ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        
        PackingNote pn;
        String languageCode = "";
        long prevCustID = -1;
        if (notes != null) {
            Iterator it = notes.iterator();
            while (it.hasNext()) {
                pn = (PackingNote)it.next();
                try {
                    if (prevCustID != pn.getCustomer().getID()) {
                        prevCustID = pn.getCustomer().getID();
                        language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(prevCustID);
                    }
                } catch (Exception ex) {
                    language = null;
                    prevCustID = -1;
                }
                if (language == null || !language.isTranslateDescription()) {
                    language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                    language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
                    filterOnLanguage = false;
                }
                languageCode = language.getCode();
                
                Customer cust = null;
                if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment().isDelNoteToEmail()) {
                    cust = pn.getDistributionPoint().getDepartment().getCustomer();
                    long pnNumber=-1;
                    long custNumber=-1;
                    ArrayList PNforPDF = new ArrayList();
                    ReportParam rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
                    rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                    rp.setNumber1Value(sortOrder);
                    PNforPDF.add(rp);
                    pnNumber = pn.getNoteNumber();
                    custNumber = cust.getNumber();
                    long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(PNforPDF);
                    // withEngineReset false reuses the same delivery note engine for every note,
                    // and each call overwrites its run ID, language, export path and invoice info.
                    createPDFDeliveryNoteReport(deliveryNoteEngine, printerName, reportRunID, false, languageCode, filterOnLanguage, false, pdfExportPath, pnNumber, custNumber);
                    // The email status on the PACKINGNOTE row is updated only after the export
                    // call returns without an exception.
                    ProxyAppServer.getInstance().getBillingMgr().updateColumn("PACKINGNOTE", "EMAILSTATUS", pn.getID(), 1, 4);
                }
            
                // pn.getDistributionPoint() is read without the null check used above, so notes
                // with a consignment note need a distribution point and a department.
                if (pn.getConsignmentNoteID() > 0) {
                    // && binds tighter than ||, so the test passes when the customer exists and is
                    // flagged, when the department is flagged, or when a delivery point exists and
                    // is flagged.
                    if (pn.getDistributionPoint().getDepartment().getCustomer() != null
                            && pn.getDistributionPoint().getDepartment().getCustomer().isConsignmentnoteToEmail()
                            || pn.getDistributionPoint().getDepartment().isConsignmentnoteToEmail()
                            || pn.getDistributionPoint().getDeliveryPoint() != null
                            && pn.getDistributionPoint().getDeliveryPoint().isConsignmentnoteToEmail()) {
                        boolean corrections = false;
                        try {
                            corrections = ProxyAppServer.getInstance().getBooleanSettingValue("CORRTICKETONCONSNOTE");
                        } catch (Exception e) {
                            ExceptionHandler.handleWithLogOnly(e, "Error");
                        }
                        // A new consignment note engine for each note keeps its parameters apart
                        // from the delivery note engine and from earlier notes.
                        ren = new ReportEngineNew("ConsignmentNote.rpt");
                        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
                        ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
                        // The min and max bounds for business unit, department and delivery point
                        // are the same fixed values for every note.
                        ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
                        ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
                        ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
                        ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
                        ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
                        ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
                        ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));
                        // With no export path, the consignment engine is built but neither
                        // exported nor marked in the email status.
                        if (pdfExportPath != null && !pdfExportPath.equals("")) {
                            ArrayList parametersCN = new ArrayList();
                            ren.setPdfExportPath(pdfExportPath);
                            // The invoice info uses the consignment note number and the note's
                            // customer number, while the run ID row uses the consignment note ID.
                            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(pn.getConsignmentNoteNr(), 4, pn.getCustomer().getNumber()));
                            ReportParam rp = new ReportParam(pn.getConsignmentNoteID(), 1, languageCode);
                            parametersCN.add(rp);
                            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersCN);
                            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                            PrintingEngineManager.getInstance().connectReportServer();
                            Workstation ws = ABSSettings.getWorkstationSettings();
                            // The workstation description, or null without a workstation, is
                            // passed here, whereas createPDFDeliveryNoteReport passes the
                            // workstation code.
                            PrintingEngineManager.getInstance().exportReportOnServer(ren, ws != null ? ws.getDescription() : null, false);
                            ProxyAppServer.getInstance().getBillingMgr().updateColumn("CONSIGNMENTNOTE", "EMAILSTATUS", pn.getConsignmentNoteID(), 1, 4);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns 0 without printing for a null or empty list; otherwise it returns the count from the
     * layout-driven print.
     */
    public int printDeliveryNotesUsingLayouts(ReportEngineNew ren, JGenerationProgress progress, ABSResourceBundle res, ArrayList layouts, ArrayList notes, String languageCode, boolean mentionReprint, boolean useCustomerLanguage) throws Exception {
        if (notes == null || notes.size() == 0) {
            return 0;
        }
        return printDeliveryNotesRptUsingLayouts(ren, progress, res, layouts, notes, languageCode, mentionReprint, useCustomerLanguage);
    }
    
    /**
     * Groups notes by their customer's delivery note layout, walking the layouts in list order,
     * and returns the number of matches. A note whose layout matches no entry is neither printed
     * nor counted, and one whose layout ID appears twice is printed and counted twice. A null
     * layouts list returns 0. languageCode is used for every note, and useCustomerLanguage only
     * becomes the filter flag.
     */
    private int printDeliveryNotesRptUsingLayouts(ReportEngineNew ren, JGenerationProgress progress, ABSResourceBundle res, ArrayList layouts, ArrayList notes, String languageCode, boolean mentionReprint, boolean useCustomerLanguage) throws Exception {
        if (layouts == null) {
            return 0;
        }
        int nrPrinted = 0;
        
        PackingNote pn;
        ReportParam rp;
        long reportRunID = 0;
        int noCopies = 1;
        
        if (ren == null) {
            ren = new ReportEngineNew(deliveryNoteRPT);
        }
        else {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(deliveryNoteRPT);
            }
        }
        // Without a configuration, the notes are previewed.
        boolean bPreview = true;
        FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
        Printer printer = null;
        String printerName = null;
        if (hasConfig != null) {
            printer = hasConfig.getPrinter();
            if (printer != null) {
                ren.setPrinterName(printer.getName());
                printerName = printer.getName();
            }
            PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
            if (localPrinter != null) {
                ren.setPrinterName(localPrinter.getPrinterName());
                printerName = localPrinter.getPrinterName();
            }
            bPreview = hasConfig.isPreview();
            noCopies = hasConfig.getNumberOfCopies();
        }
        int nrLayouts = layouts.size();
        // A preview batches all matching notes of one layout into one run, while printing makes
        // one run and one print job per note.
        if (bPreview) {
            for (int i = 0; i < nrLayouts; i++) {
                long id = ((FormLayout)layouts.get(i)).getID();
                ArrayList parameters = new ArrayList();
                ArrayList<ReportParam> parametersOriginGeneratedOutscan = new ArrayList<ReportParam>();
                ArrayList<ReportParam> parametersOriginNonGeneratedOutscan = new ArrayList<ReportParam>();
                Iterator it = notes.iterator();
                while (it.hasNext()) {
                    pn = (PackingNote)it.next();
                    // pn.getCustomer().getDeliveryNoteLayout() must not be null for any note in
                    // the list.
                    if (pn.getCustomer().getDeliveryNoteLayout().getID() == id) {
                        int noOfContainers = 0;
                        if (printOneContainerPerDelNote) {
                            noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(pn.getID());
                        }
                        if (noOfContainers > 1) {
                            for (int k = 1; k <= noOfContainers; k++) {
                                rp = new ReportParam(pn.getNoteNumber(), k, languageCode);
                                rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                                rp.setNumber1Value(sortOrder);
                                if (!isCustomerBUB) {
                                    parameters.add(rp);
                                } else {
                                    if (pn.getOrigin() == 2) {
                                        parametersOriginGeneratedOutscan.add(rp);
                                    } else {
                                        parametersOriginNonGeneratedOutscan.add(rp);
                                    }
                                }
                            }
                        }
                        else {
                            rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
                            rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                            rp.setNumber1Value(sortOrder);
                            if (!isCustomerBUB) {
                                parameters.add(rp);
                            } else {
                                if (pn.getOrigin() == 2) {
                                    parametersOriginGeneratedOutscan.add(rp);
                                } else {
                                    parametersOriginNonGeneratedOutscan.add(rp);
                                }
                            }
                        }
                        if (progress != null) {
                            // res must be non-null whenever progress is given.
                            progress.setMessage(res.getString("msgprogress_Message5") + pn.getNoteNumber() + " " + ren.getReportFileName());
                        }
                        nrPrinted++;
                    }
                }
                // A non-BUB layout with no matching notes reaches the else branch with empty
                // origin lists and prints nothing.
                if (!isCustomerBUB && parameters.size() > 0) {
                    reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                    // This eight-argument overload passes withEngineReset true, so a fresh
                    // DeliveryNote.rpt engine is used, and the configured printer survives only
                    // because printerName is passed again.
                    printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, useCustomerLanguage, true, 1);
                } else {
                    if (parametersOriginGeneratedOutscan.size() > 0) {
                        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersOriginGeneratedOutscan);
                        // BUB previews keep withEngineReset false. Each preview still gets a new
                        // engine built from ren's file name, so ren itself is not changed here.
                        printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, useCustomerLanguage, true, 1, false, "", -1, -1, 2);
                    }
                    if (parametersOriginNonGeneratedOutscan.size() > 0) {
                        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersOriginNonGeneratedOutscan);
                        printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, useCustomerLanguage, true, 1, false, "", -1, -1, -1);
                    }
                }
            }
        } else {
            for (int i = 0; i < nrLayouts; i++) {
                long id = ((FormLayout)layouts.get(i)).getID();
                Iterator it = notes.iterator();
                while (it.hasNext()) {
                    pn = (PackingNote)it.next();
                    if (pn.getCustomer().getDeliveryNoteLayout().getID() == id) {
                        ArrayList parameters = new ArrayList();
                        ArrayList<ReportParam> parametersOriginGeneratedOutscan = new ArrayList<ReportParam>();
                        ArrayList<ReportParam> parametersOriginNonGeneratedOutscan = new ArrayList<ReportParam>();
                        int noOfContainers = 0;
                        if (printOneContainerPerDelNote) {
                            noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(pn.getID());
                        }
                        if (noOfContainers > 1) {
                            for (int k = 1; k <= noOfContainers; k++) {
                                rp = new ReportParam(pn.getNoteNumber(), k, languageCode);
                                rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                                rp.setNumber1Value(sortOrder);
                                if (!isCustomerBUB) {
                                    parameters.add(rp);
                                } else {
                                    if (pn.getOrigin() == 2) {
                                        parametersOriginGeneratedOutscan.add(rp);
                                    } else {
                                        parametersOriginNonGeneratedOutscan.add(rp);
                                    }
                                }
                            }
                        }
                        else {
                            rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
                            rp.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
                            rp.setNumber1Value(sortOrder);
                            
                            if (!isCustomerBUB) {
                                parameters.add(rp);
                            } else {
                                if (pn.getOrigin() == 2) {
                                    parametersOriginGeneratedOutscan.add(rp);
                                } else {
                                    parametersOriginNonGeneratedOutscan.add(rp);
                                }
                            }
                        }
                        if (progress != null) {
                            progress.setMessage(res.getString("msgprogress_Message5") + pn.getNoteNumber() + " " + ren.getReportFileName());
                        }
                        nrPrinted++;
                        
                        // Non-BUB prints go through the eight-argument overload, so each note gets
                        // a fresh DeliveryNote.rpt engine with the configured printer name applied
                        // again.
                        if (!isCustomerBUB) {
                            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                            printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, useCustomerLanguage, false, noCopies);
                        } else {
                            if (parametersOriginGeneratedOutscan.size() > 0) {
                                reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersOriginGeneratedOutscan);
                                // The previous note's print for another origin may have switched
                                // the shared ren to AirplaneTag.rpt, so it is reset before an
                                // origin 2 note is printed.
                                if (airplaneTagRPT.equals(ren.getReportFileName())) {
                                    ren.setReportFileName(deliveryNoteRPT);
                                }
                                printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, useCustomerLanguage, false, noCopies, false, "", -1, -1, 2);
                            }
                            if (parametersOriginNonGeneratedOutscan.size() > 0) {
                                reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersOriginNonGeneratedOutscan);
                                printDeliveryNoteReport(ren, printerName, reportRunID, mentionReprint, languageCode, useCustomerLanguage, false, noCopies, false, "", -1, -1, -1);
                            }
                        }
                    }
                }
            }
        }
        return nrPrinted;
    }
    
    /**
     * Does nothing when coli is below 1. In this batch path, only LAV routes to ASCII stickers,
     * with one request per note, while LST companies go on to the report engine. notes must be
     * non-null.
     */
    public void printContainerStickerReports(ReportEngineNew ren, ArrayList notes, int coli) throws Exception {
        if (coli < 1) {
            return;
        }
        if (CustomerCode.LAV.getCode().equalsIgnoreCase(companyShortName)) {
            Iterator it = notes.iterator();
            while (it.hasNext()) {
                long pnID = ((PackingNote)it.next()).getID();
                printContainerStickerASCIIReport(pnID, coli);
            }
            return;
        }
        if (ren == null) {
            ren = new ReportEngineNew(containerStickerRPT);
        }
        else {
            if (ren.getReportFileName() == null) {
                ren.setReportFileName(containerStickerRPT);
            }
        }
        FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
        Printer printer = null;
        boolean bPreview = false;
        int noCopies = 1;
        if (hasConfig != null) {
            printer = hasConfig.getPrinter();
            if (printer != null) {
                ren.setPrinterName(printer.getName());
            }
            PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
            if (localPrinter != null) {
                ren.setPrinterName(localPrinter.getPrinterName());
            }
            bPreview = hasConfig.isPreview();
            noCopies = hasConfig.getNumberOfCopies();
        }
        PackingNote pn;
        Language language = null;
        long prevCustID = -1;
        Iterator it = notes.iterator();
        while (it.hasNext()) {
            pn = (PackingNote)it.next();
            // The language is fetched only when the customer changes, and a failed fetch resets
            // prevCustID so the next note tries again.
            if (prevCustID != pn.getCustomer().getID()) {
                prevCustID = pn.getCustomer().getID();
                try {
                    language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(prevCustID);
                } catch (Exception ex) {
                    language = null;
                    prevCustID = -1;
                }
            }
            // Falls back to the plant language when the customer has none or it does not translate
            // descriptions. Each note is then printed as its own run with its own language code.
            if (language == null || !language.isTranslateDescription()) {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            }
            printOneContainerStickerReport(ren, language.getCode(), pn.getID(), coli, noCopies, bPreview);
        }
    }
    
    private void printOneContainerStickerReport(ReportEngineNew ren, String languageCode, long pnID, int coli, int noCopies, boolean bPreview) throws Exception {
        printOneContainerStickerReport(ren, languageCode, pnID, coli, noCopies, bPreview, false);
    }
    
    /**
     * Builds one row per container sticker, (pnID, k) for k from 1 to coli, each with the
     * point-of-sale flag; the language goes in as an engine parameter rather than in the rows.
     * Example: coli 3 gives the rows (pnID, 1), (pnID, 2) and (pnID, 3) under a single run ID.
     */
    private void printOneContainerStickerReport(ReportEngineNew ren, String languageCode, long pnID, int coli, int noCopies, boolean bPreview, boolean throwException) throws Exception {
        ArrayList parameters = new ArrayList();
        ReportParam r = null;
        for (int k = 1; k <= coli; k++) {
            r = new ReportParam(pnID, k);
            r.setStringValue1((hasPointOfSaleModule ? "Y" : "N"));
            parameters.add(r);
        }
        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        // In printContainerStickerReports the same engine serves every note, so each call
        // overwrites the run ID, language and note ID set by the previous note.
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        ren.setParameter("{?PARAM_PN_ID}", String.valueOf(pnID));
        if (!bPreview) {
            ren.setNoOfCopies(noCopies);
            PrintingEngineManager.getInstance().print(ren);
        }
        else {
            PrintingEngineManager.getInstance().printPreview(ren);
        }
    }
    
    /**
     * Returns without printing for an empty list; a null list throws a NullPointerException, which
     * is caught and reported. Each note with a positive number becomes one row carrying its
     * sequence within its department and the department's total. The language is the current
     * language when it translates descriptions, otherwise the plant language, reloaded through
     * genericLoad. The engine is then handed to doPrintConfigured with the workstation settings.
     */
    public void printPackingNotes(ArrayList packingNotes) throws Exception {
        try {
            if (packingNotes.size() == 0) {
                return;
            }
            ReportEngineNew ren = new ReportEngineNew(PrintDeliveryNoteReport.packingNoteRPT);
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            PackingNoteVO pnVO = null;
            ArrayList objects = calculateSequencePerDepartment(packingNotes);
            // Element 0 is the per-department count map and element 1 the list of value objects,
            // in the order calculateSequencePerDepartment adds them.
            HashMap<Long, Integer> noteTotalPerDepartment = (HashMap<Long, Integer>)objects.get(0);
            ArrayList notesVO = (ArrayList)objects.get(1);
            Iterator<PackingNoteVO> it = notesVO.iterator();
            while (it.hasNext()) {
                pnVO = it.next();
                // Notes without a positive number get no row, but they still take a sequence
                // number and count in their department's total. Example: department 7 with notes
                // numbered 0, 101 and 102 gives rows for 101 and 102 with sequences 2 and 3 and a
                // total of 3.
                if (pnVO.getNoteNumber() > 0) {
                    rp = new ReportParam(pnVO.getNoteNumber());
                    rp.setNumber1Value(pnVO.getSequence());
                    rp.setNumber2Value(noteTotalPerDepartment.get(pnVO.getDepartmentID()));
                    parameters.add(rp);
                }
            }
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "true");
            ren.setParameter("{?REPRINT}", "false");
            
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
            
            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, null, true, 0, ABSSettings.getWorkstationSettings());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return;
        }
    }
    
    /**
     * Numbers the notes within each department in list order and returns the map and the value
     * objects. Each department's map value is the last sequence handed out, so it ends as that
     * department's note count. Example: departments 5, 8, 5 give sequences 1, 1, 2 and a map of 5
     * → 2, 8 → 1.
     */
    private ArrayList calculateSequencePerDepartment(ArrayList notes) {
        HashMap<Long, Integer> map = new HashMap<Long, Integer>();
        PackingNoteVO pnVO = null;
        int prio = 0;
        ArrayList notesVO = new ArrayList(notes.size());
        for (int i = 0; i < notes.size(); i++) {
            pnVO = PackingNoteVO.extractVO(notes.get(i));
            notesVO.add(pnVO);
            if (map.get(pnVO.getDepartmentID()) != null) {
                prio = map.get(pnVO.getDepartmentID());
                prio++;
                pnVO.setSequence(prio);
                map.put(pnVO.getDepartmentID(), Integer.valueOf(prio));
            }
            else {
                map.put(pnVO.getDepartmentID(), Integer.valueOf(1));
                pnVO.setSequence(1);
            }
        }
        ArrayList objects = new ArrayList(2);
        objects.add(map);
        objects.add(notesVO);
        return objects;
    }
    
    /**
     * Prints the consignment note rather than previewing it.
     */
    public void printConsignmentNoteReport(ReportEngineNew ren, long consNotesId, String languageCode) {
        printConsignmentNoteReport(ren, consNotesId, languageCode, false);
    }
    
    /**
     * Every failure inside is shown in a dialog with the Cannot_Print text of the
     * ConsignmentNote_Res bundle, so nothing is thrown to the caller. A failed read of the
     * correction ticket setting is only logged and leaves the flag false. The single row holds the
     * consignment note ID with the language code.
     */
    public void printConsignmentNoteReport(ReportEngineNew ren, long consNotesId, String languageCode, boolean preview) {
        ABSResourceBundle resc = ABSResourceBundle.getBundle("ConsignmentNote_Res");
        try {
            boolean corrections = false;
            try {
                corrections = ProxyAppServer.getInstance().getBooleanSettingValue("CORRTICKETONCONSNOTE");
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Error");
            }
            if (ren == null) {
                ren = new ReportEngineNew("ConsignmentNote.rpt");
            } else {
                if (ren.getReportFileName() == null) {
                    ren.setReportFileName("ConsignmentNote.rpt");
                }
            }
            ArrayList parameters = new ArrayList();
            parameters.add(new ReportParam(consNotesId, 1, languageCode));
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
            ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
            ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
            ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
            ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
            ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));
            
            
            // No copy count is set here, so a real print uses whatever count the engine already
            // holds.
            if (preview) {
                PrintingEngineManager.getInstance().printPreview(ren);
            }
            else {
                PrintingEngineManager.getInstance().print(ren);
            }
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, resc.getString("Cannot_Print"));
        }
    }
    
    public void setFocusedWindow(Window focusedWindow) {
        this.focusedWindow = focusedWindow;
    }
    
    public Window getFocusedWindow() {
        return focusedWindow;
    }
}
