/*
 * Prints a packing note's delivery note on a background thread, then container stickers, an order
 * form and consignment notes as its flags ask. run calls printReport while holding a static lock,
 * so runs of different instances never overlap. Each report is driven the same way: parameter rows
 * go to the application server, which returns a run ID, and that ID is handed to the report engine
 * as PARAM_REPORT_RUN_ID. Consignment notes either go into one combined report or, when flagged
 * for email, are exported one by one to PDF inside a single no-waiting print batch. The order form
 * prints only when the customer's communication method qualifies and the workstation setting
 * allows it, possibly after asking the user.
 */
package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.forms.MainFrame;
import obvatia.newprintingengine.NoWaitingPrintBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Worker thread: the constructor captures every print option, and run prints them all once; the
 * fields are read only through run.
 */
public class PrintDeliveryNoteThread extends Thread {

    PackingNote pn;
    String languageCode;
    boolean filterOnLanguage;
    /**
     * Raw list whose elements are cast to ConsignmentNote when printConsignmentNoteReport iterates
     * it.
     */
    ArrayList consNotes;
    String reportName;
    boolean bulkForm;
    boolean usePointOfSale;
    boolean hasOrderBasedSorting;
    boolean isReprint;
    boolean printConsignmentNote;
    Frame parentFrame;
    int coli;
    int noOfContainers;
    boolean print2;
    ABSResourceBundle res;
    /**
     * Static, so it is shared by every instance; run holds it for the whole print sequence.
     */
    static Object locker = new Object(); // to prevent from multiple printing
    String calledFromDialog;
    /**
     * Static flag that printConsignmentNoteReport overwrites from the module check on each call
     * before reading it.
     */
    private static boolean hasBagTransfer = false;

    /**
     * Only stores the options; nothing prints until start runs run. The resource bundle is loaded
     * here, and printOrderFormReport reloads it if it is ever null.
     */
    public PrintDeliveryNoteThread(PackingNote pn, String languageCode, boolean filterOnLanguage,
            ArrayList consNotes, String reportName, boolean bulkForm, boolean usePointOfSale,
            boolean hasOrderBasedSorting, boolean isReprint, boolean printConsignmentNote,
            Frame parentFrame, int coli, int noOfContainers, boolean print2, String calledFromDialog) {
        this.pn = pn;
        this.languageCode = languageCode;
        this.filterOnLanguage = filterOnLanguage;
        this.consNotes = consNotes;
        this.reportName = reportName;
        this.bulkForm = bulkForm;
        this.usePointOfSale = usePointOfSale;
        this.hasOrderBasedSorting = hasOrderBasedSorting;
        this.isReprint = isReprint;
        this.printConsignmentNote = printConsignmentNote;
        this.parentFrame = parentFrame;
        this.coli = coli;
        this.noOfContainers = noOfContainers;
        this.print2 = print2;
        res = ABSResourceBundle.getBundle("DeliveryNote_Res");
        this.calledFromDialog = calledFromDialog;
    }

    @Override
    public void run() {
        // A second thread started while one is printing blocks here until the first has finished
        // all of its reports.
        synchronized (locker) {
            printReport(pn, languageCode, filterOnLanguage, consNotes, reportName,
                    bulkForm, usePointOfSale, hasOrderBasedSorting, isReprint, printConsignmentNote, coli, noOfContainers, print2);
        }
    }

    /**
     * The parameters have the same names as the fields and hide them; run passes the field values
     * in. Failures in the delivery note part are caught separately, so stickers, the order form
     * and consignment notes are still tried.
     */
    public void printReport(PackingNote pn, String languageCode, boolean filterOnLanguage,
                            ArrayList consNotes, String reportName, boolean bulkForm,
                            boolean usePointOfSale, boolean hasOrderBasedSorting, boolean isReprint,
                            boolean printConsignmentNote, int coli, int noOfContainers, boolean print2) {
        boolean printOneContainerPerDelNote = false;
        try {
            // If reading the setting fails, the error is handled and the flag stays false, so a
            // single delivery note is printed.
            printOneContainerPerDelNote = ProxyAppServer.getInstance().getBooleanSettingValue("PRINTDELNOTEPERCONTAINER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        
        String pdfExportPath = null;
        try {
            // Stays null if the setting can't be read; it is only passed on to the PDF export
            // call.
            pdfExportPath = ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            ReportEngineNew ren = new ReportEngineNew(reportName);
            boolean bPreview = true;
            int noCopies = 1;

            // The print configuration is looked up by calling dialog, report file and workstation;
            // when none is found the defaults below apply: preview on and one copy.
            FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(calledFromDialog, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
            if (hasConfig == null) {
                hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(calledFromDialog, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
            }

            Printer printer = null;
            String printerName = null;
            if (hasConfig != null) {
                printer = hasConfig.getPrinter();
                if (printer != null) {
                    ren.setPrinterName(printer.getName());
                    printerName = printer.getName();
                }
                // if there is a local printer, use it instead of server printer
                PrinterPerWorkstation localPrinter = hasConfig.getLocalPrinter();
                if (localPrinter != null) {
                    ren.setPrinterName(localPrinter.getPrinterName());
                    printerName = localPrinter.getPrinterName();
                }
                bPreview = hasConfig.isPreview();
                noCopies = hasConfig.getNumberOfCopies();
            }

            boolean exportDNToPDF = false;
            Customer cust = null;
            // PDF export is chosen only when the note's distribution point has a department
            // flagged for emailed delivery notes; cust is assigned in the same branch, which the
            // PDF call at the print step relies on.
            if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment().isDelNoteToEmail()) {
                cust = pn.getDistributionPoint().getDepartment().getCustomer();
                exportDNToPDF = true;
            }

            ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();

            // one delivery note per container
            if (noOfContainers > 1 && printOneContainerPerDelNote) {
                for (int k = 1; k <= noOfContainers; k++) {
                    ReportParam rp = new ReportParam(pn.getNoteNumber(), k, languageCode);
                    // StringValue1 carries the point-of-sale choice to the report as "Y" or "N".
                    rp.setStringValue1(usePointOfSale?"Y":"N");
                    parameters.add(rp);
                }
            }
            else{
            ReportParam rp = new ReportParam(pn.getNoteNumber(), 1, languageCode);
            rp.setStringValue1(usePointOfSale?"Y":"N");
            parameters.add(rp);
            }
            
            // All rows are registered in one call, and the returned run ID is how the report finds
            // them.
            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

            // Since && binds tighter than ||, a reprint always prints; otherwise print2 must be
            // set and either the origin is not 2 or order-based sorting is on.
            if (isReprint || (print2) && (pn.getOrigin() != 2 || hasOrderBasedSorting)) {

                PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(calledFromDialog, -1);

                // ASCII PRINT
                if (pdr.isPrintASCIIReport()) {
                    pdr.printASCIIDeliveryNoteReport(pn.getNoteNumber(), coli);
                } else if (exportDNToPDF) {
                    // The extended overload adds the export path, note number and customer number
                    // for the PDF export.
                    pdr.printDeliveryNoteReport(null, printerName, reportRunID, false, languageCode, filterOnLanguage, bPreview, noCopies, true, pdfExportPath,
                            pn.getNoteNumber(), cust.getNumber());
                } else {
                    pdr.printDeliveryNoteReport(null, printerName, reportRunID, false, languageCode, filterOnLanguage, bPreview, noCopies);
                }
            }

              
            // The email status is written whenever PDF export was chosen, even when the condition
            // above skipped the printing.
            if (exportDNToPDF) {
                ProxyAppServer.getInstance().getBillingMgr().updateColumn("PACKINGNOTE", "EMAILSTATUS", pn.getID(), 1, 4);

            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            // print also container sticker
            if (coli > 0) {
                PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(calledFromDialog, -1);
                pdr.printContainerStickerReport(null, languageCode, pn.getID(), coli);
            }
            // The order form is printed only for non-bulk forms, and printOrderFormReport makes
            // its own checks before printing.
            if (!bulkForm) {
                printOrderFormReport(pn);
            }
            if (printConsignmentNote) {
                printConsignmentNoteReport(languageCode, consNotes);
            }
            
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * languageCodeDefault is used for any note whose customer language can't be resolved, and for
     * the combined report. Every report made here joins one no-waiting batch, which the finally
     * block closes.
     */
    public static void printConsignmentNoteReport(String languageCodeDefault, ArrayList consNotes) {
        ABSResourceBundle resc = ABSResourceBundle.getBundle("ConsignmentNote_Res");
            NoWaitingPrintBatch printBatch = null;
        try {
            boolean corrections = false;
            try {
                // Failure is only logged, leaving corrections false; the value goes into
                // PARAM_CORRECTIONTICKETS.
                corrections = ProxyAppServer.getInstance().getBooleanSettingValue("CORRTICKETONCONSNOTE");
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "Error");
            }

            // The plant is reloaded through the plant manager; its language and address feed the
            // email-path order form, and the object is reused for every note in the loop.
            Plant plant = (Plant) ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), Plant.class);
            Language language = plant.getLanguage();
            ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");

            // Collects rows for the notes that are not emailed, so they print together in one
            // report after the loop.
            ArrayList parameters = new ArrayList();
            Iterator it = consNotes.iterator();

            String pdfExportPath = null;
            try {
                pdfExportPath = ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            try {
                // If the module check fails, a dialog is shown and bag transfer is treated as
                // absent.
                hasBagTransfer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTRANSFER");
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, "");
                hasBagTransfer = false;
            }

            ReportParam rp;
            
            ConsignmentNote cn = new ConsignmentNote();
            boolean isConsignmentnoteToEmail = false;
            // Holds the run ID most recently created in the loop, so the order form step can
            // delete the consignment note run it replaces.
            long lastSeqReport = -1;
            /** start a NoWaiting Print Batch */
            printBatch = PrintingEngineManager.getInstance().startNoWaitingBatch();
                    
            // Each note either adds a row to the combined list or is exported on its own,
            // depending on its email flags.
            while (it.hasNext()) {
                cn = (ConsignmentNote) it.next();
                String languageCode = null;

                try {
                    // A language code is used only when the customer's language translates
                    // descriptions; an empty code with an ID above -1 is looked up by ID in the
                    // LANGUAGES table.
                    if (cn.getCustomer().getLanguage().isTranslateDescription()) {
                        languageCode = cn.getCustomer().getLanguage().getCode();
                        long languageId = cn.getCustomer().getLanguage().getID();
                        if (languageCode.isEmpty() && languageId > -1) {
                            languageCode = (String) ProxyAppServer.getInstance().getHelperMgr()
                                    .getObjectByCode("LANGUAGES", "CODE", 1,
                                            new String[]{"language_id"},
                                            new Long[]{languageId});
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while resolving the language, for example a missing customer
                    // language, falls back to the default language below.
                    languageCode = null;
                }

                if (languageCode == null || languageCode.isEmpty()) {
                    languageCode = languageCodeDefault;
                }

                // A note joins the combined report only when none of customer, department or
                // delivery point is flagged for emailed consignment notes.
                if (!cn.getCustomer().isConsignmentnoteToEmail()
                        && !(cn.getDepartment() != null && cn.getDepartment().isConsignmentnoteToEmail())
                        && !(cn.getDeliveryPoint() != null && cn.getDeliveryPoint().isConsignmentnoteToEmail())) {

                    rp = new ReportParam(cn.getID(), 1, languageCode);
                    parameters.add(rp);
                } else {
                    // Email-flagged notes are exported only when an export path is set; with a
                    // null or empty path, such a note is neither exported nor added to the
                    // combined list.
                    if (pdfExportPath != null && !pdfExportPath.equals("")) { //invio in pdf nel path
                        isConsignmentnoteToEmail = true;
                        // Per-note list; it later also receives the order form row, so the order
                        // form run holds both rows.
                        ArrayList parametersCN = new ArrayList<ReportParam>();
                        ReportEngineNew ren = new ReportEngineNew("ConsignmentNote.rpt");
                        ren.setPrintBatch(printBatch);
                        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
                        ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
                        // The business unit, department and delivery point bounds are fixed
                        // min/max pairs, not values taken from the note.
                        ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
                        ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
                        ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
                        ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
                        ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
                        ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
                        ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));

                        ren.setPdfExportPath(pdfExportPath);
                        // The note number and customer number travel with the PDF export as
                        // invoice info.
                        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(cn.getNoteNumber(), 4, cn.getCustomer().getNumber()));

                        rp = new ReportParam(cn.getID(), 1, languageCode);
                        parametersCN.add(rp);
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersCN);
                        lastSeqReport = reportRunID;
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

                        // Printed through the configuration for "DeliveryNote" into the shared
                        // batch; the third argument is 1 on this path.
                        PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 1, "DeliveryNote", true, 0, ABSSettings.getWorkstationSettings());
                        
                        // The order form goes out with the consignment note only with the bag
                        // transfer module, ORDER communication method, and the email flag at the
                        // customer's consignment note level: 1 checks the customer, 2 the
                        // department, 3 the delivery point.
                        if (hasBagTransfer
                                && cn.getCustomer().getCommunicationMethod().getCode().equals("ORDER")
                                && ((cn.getCustomer().getConsignmentNoteLevel() == 1 && cn.getCustomer().isConsignmentnoteToEmail())
                                || (cn.getCustomer().getConsignmentNoteLevel() == 2
                                && cn.getDepartment() != null && cn.getDepartment().isConsignmentnoteToEmail())
                                || (cn.getCustomer().getConsignmentNoteLevel() == 3
                                && cn.getDeliveryPoint() != null && cn.getDeliveryPoint().isConsignmentnoteToEmail()))) {
                            
                            ren = new ReportEngineNew("OrderForm.rpt");
                            ren.setPrintBatch(printBatch);
                            // The order form uses the plant language, not the note's resolved
                            // language.
                            ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
                            ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
                            ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
                            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
                            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
                            ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(0));
                            ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(999999));
                            ren.setPdfExportPath(pdfExportPath);
                            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(cn.getNoteNumber(), 4, cn.getCustomer().getNumber()));

                            // Dettagli plant
                            if(plant.getAddress().getStreet()==null)
                                plant.getAddress().setStreet("");
                            if(plant.getPhoneNo()==null)
                                plant.setPhoneNo("");
                            if(plant.getFaxNo()==null)
                                plant.setFaxNo("");
                                
                            ren.setParameter("{?PARAM_PLANT}", plant.getName());
                            ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress().getCity());
                            ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress().getZipCode());
                            ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress().getState());

                            String hlpStr = "";
                            if (plant.getAddress().getStreet() != null) {
                                hlpStr = plant.getAddress().getStreet();
                            }
                            ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);
                            hlpStr = "";
                            if (plant.getPhoneNo() != null) {
                                hlpStr = plant.getPhoneNo();
                            }
                            ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);
                            hlpStr = "";
                            if (plant.getFaxNo() != null) {
                                hlpStr = plant.getFaxNo();
                            }
                            ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);

                            ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));
                            ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));

                            // The order form row is keyed by customer ID, with delivery date,
                            // route ID when present and business unit ID.
                            ReportParam rp2 = new ReportParam(cn.getCustomer().getID());
                            rp2.setDateValue1(cn.getDeliveryDate());
                            if (cn.getRoute() != null) {
                                rp2.setNumber2Value(cn.getRoute().getID());
                            }
                            rp2.setNumber5Value(cn.getBusinessUnit().getID());
                            parametersCN.add(rp2);
                            //cancello il precedente report
                            if(lastSeqReport>0)
                                ProxyAppServer.getInstance().getApplicationAccessMgr().deleteReportParams(lastSeqReport);
                            long reportRunID2 = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersCN);
                            lastSeqReport = reportRunID2;
                            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID2));
                            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 1, "DeliveryNote", true, 0, ABSSettings.getWorkstationSettings());                        
                        }                            
                        // The email status is written after the PDF exports, once per emailed
                        // note.
                        ProxyAppServer.getInstance().getBillingMgr().updateColumn("CONSIGNMENTNOTE", "EMAILSTATUS", cn.getID(), 1, 4);                    
                    }

                }
            }

            // Skipped when every note was emailed or dropped. The report language is the default;
            // each row still carries its own resolved language code.
            if (parameters.size() > 0) {
                ReportEngineNew ren = new ReportEngineNew("ConsignmentNote.rpt");
                ren.setPrintBatch(printBatch);
                ren.setParameter("{?PARAM_LANGUAGECODE}", languageCodeDefault);
                ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
                ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
                ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
                ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
                ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
                ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
                ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
                ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));

                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                // The third print argument is 1 if any note was emailed earlier in this call, else
                // 0.
                if (isConsignmentnoteToEmail) {
                    PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 1, "DeliveryNote", true, 0, ABSSettings.getWorkstationSettings());
                } else {

                    PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "DeliveryNote", true, 0, ABSSettings.getWorkstationSettings());
                }
            }

        } catch (Exception ex) {
            // Any failure stops the remaining work and shows a dialog; the finally block still
            // ends the batch.
            ExceptionHandler.handleWithDialog(ex, resc.getString("Cannot_Print"));
            return;
        }
        finally{
            PrintingEngineManager.getInstance().endBatch(printBatch);
        }
    }

    /**
     * Prints the order form for the packing note's customer; it returns early if the communication
     * method doesn't qualify, if the setting is 0 or if the user declines.
     */
    public void printOrderFormReport(PackingNote pn) {
        // verifico se esiste almeno un cliente con communication method = ORDER
        boolean hasCommMethodOrder = false;
        try {
            ArrayList customers = new ArrayList();
            customers.add(pn.getCustomer().getID());
            // If the check fails, the error is handled and hasCommMethodOrder stays false, so
            // nothing is printed.
            hasCommMethodOrder = ProxyAppServer.getInstance().getCustomerMgr().isCustomerCommMethodOrder(customers);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        if (!hasCommMethodOrder) {
            return;
        }

        // recupero il settaggio di stampa
        int printOrderFormSetting = 0;

        // 0 means no printing, 1 means ask the user, and any other value prints without asking.
        printOrderFormSetting = ABSSettings.getWorkstationSettings().getPrintOrderForm();

        if (printOrderFormSetting == 0) {
            // nessuna stampa, esci
            return;
        }
        if (printOrderFormSetting == 1) {
            // chiedo se stampare
            if (res == null) {
                res = ABSResourceBundle.getBundle("DeliveryNote_Res");
            }
            Object[] options = {res.getString("btnYes"), res.getString("btnNo")};
            // The dialog is owned by parentFrame, or by the main frame when none was given; the
            // default button is "No".
            int nRet = JOptionPane.showOptionDialog(
                    (parentFrame != null) ? parentFrame : MainFrame.getInstance(),
                    res.getString("msgPrintOrderFormRpt"),
                    res.getString("msgQuestion"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]);

            // Closing the dialog counts as a "No".
            if (nRet == JOptionPane.NO_OPTION || nRet == JOptionPane.CLOSED_OPTION) {
                return;
            }
        }

        try {
            Language language = null;
            // The current language is used if it translates descriptions, otherwise the plant's
            // language; it is then reloaded in full by its ID and serves as the fallback code.
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {

                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

            ReportEngineNew ren = new ReportEngineNew("OrderForm.rpt");

            // A stop without its route stop is reloaded and set back on the note; if that fails,
            // it is only logged and the row is built without route stop details.
            if (pn.getStop() != null && pn.getStop().getRouteStop() == null) {
                try {
                    // ricarico la fermata con il dettaglio del routestop
                    Stop stop = (Stop) ProxyAppServer.getInstance().getBillingMgr().genericLoad(pn.getStop().getID(), Stop.class);
                    pn.setStop(stop);
                } catch (Exception e) {
                    ExceptionHandler.handleWithLogOnly(e, "Cannot obtain stop");
                }
            }

            ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();

            // One row keyed by customer ID with the delivery date; the route and delivery point
            // fields below are filled only when the stop data is present.
            ReportParam rp = new ReportParam(pn.getCustomer().getID());
            rp.setDateValue1(pn.getDeliveryDate());            
            // A missing route on the route stop is fetched by route stop ID; a failure is only
            // logged.
            if (pn.getStop() != null && pn.getStop().getRouteStop() != null && pn.getStop().getRouteStop().getRoute() == null) {
                try {
                    // ricarico la route del routestop
                    pn.getStop().getRouteStop().setRoute(ProxyAppServer.getInstance().getDeliveryMgr().getRouteByRouteStop(pn.getStop().getRouteStop().getID()));
                } catch (Exception e) {
                    ExceptionHandler.handleWithLogOnly(e, "Cannot obtain route of route stop");
                }
            }
            if (pn.getStop() != null && pn.getStop().getRouteStop() != null) {
                rp.setNumber1Value(pn.getStop().getRouteStop().getID());
                rp.setNumber2Value((pn.getRoute() != null ? pn.getStop().getRouteStop().getRoute().getID() : 0));

                // StringValue2 joins route number and description with a space, or is null when
                // the note has no route.
                rp.setStringValue2(pn.getRoute() != null ? pn.getRoute().getRouteNumber() + " " + pn.getRoute().getDescription() : null);
            }
            if (pn.getStop() != null && pn.getStop().getDeliveryPoint() != null) {
                // Set only when the stop has a delivery point; the value is the note's own
                // delivery point ID, or 0 if that is null.
                rp.setNumber4Value((pn.getDeliveryPoint() != null ? pn.getDeliveryPoint().getID() : 0));
            }
            rp.setNumber5Value(pn.getProcessBU().getID());
            parameters.add(rp);

            // settaggi specifici dell'ordine
            String lang2 = null;

            // Example: if the customer's language resolves to a code, that code is used; if it is
            // null or the lookup throws, lang2 falls back to the language chosen above.
            long idOneCust = pn.getCustomer().getID();
            try {
                // cerco la lingua del cliente
                Language oneLang = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(idOneCust);
                if (oneLang
                        != null) {
                    lang2 = oneLang.getCode();
                }
            } catch (Exception ex) {
                // qualcosa e' andato storto recupera la lingua di default
                if (res == null) {
                    res = ABSResourceBundle.getBundle("DeliveryNote_Res");
                }
                ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            }

            if (lang2 == null) {
                lang2 = language.getCode();
            }

            // Min and max are equal, so the report is limited to this note's department and
            // distribution point.
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(pn.getDepartment().getNumber()));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(pn.getDepartment().getNumber()));
            ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()));
            ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()));
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(lang2));
            ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}", String.valueOf(String.valueOf(pn.getDistributionPoint().getID())));

            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

            // Plant details come from the current business unit without reloading; a null street,
            // phone or fax is sent as "".
            Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
            ren.setParameter("{?PARAM_PLANT}", plant.getName());
            ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress().getCity());
            ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress().getZipCode());
            ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress().getState());

            String hlpStr = "";
            if (plant.getAddress().getStreet() != null) {
                hlpStr = plant.getAddress().getStreet();
            }

            ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);
            hlpStr = "";
            if (plant.getPhoneNo() != null) {
                hlpStr = plant.getPhoneNo();
            }

            ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);
            hlpStr = "";
            if (plant.getFaxNo() != null) {
                hlpStr = plant.getFaxNo();
            }

            ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);
            ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));

            ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));
            // Printed through the "DeliveryNote" configuration with 0 as the third argument; any
            // failure in this block is handed to the exception handler.
            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "DeliveryNote", true, 0, ABSSettings.getWorkstationSettings());

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
}
