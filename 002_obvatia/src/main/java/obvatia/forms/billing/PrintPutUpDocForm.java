/*
 * Collects the put-up document choices for a list of route controls and prints the documents on a
 * background thread. The constructor body uses res and containerStickerCheckBox, which only
 * initializeMainPanel creates, so that method has to have run during super(frame).
 * initializeMainPanel reads the company short name and the plant's modules into flags and builds
 * the check boxes and the packing department range. actionOk checks the choices, sets printing,
 * disables OK and starts the inner MyThread, which reads the form's check boxes and flags while it
 * runs. The thread fetches the packing notes once and passes them through every report, then calls
 * resetPrintingState before it prints the stickers.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.delivery.PrintWiperSticker;
import obvatia.forms.scan.PrintContainerStickersForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Prints the put-up documents of the selected route controls: the delivery or packing notes and the
 * material delivery notes per customer, the route lists per route, the route stop lists, and
 * stickers for the notes (single or multiple per note) and container stickers in advance. The
 * printing runs in the background (MyThread); the OK button stays disabled until it is done.
 */
public class PrintPutUpDocForm extends ABSSelectionDialog
{
    ABSResourceBundle res;

    /**
     * The RouteControl list handed in, which is read by isContainerStickerFlag and by the print
     * thread.
     */
    private ArrayList routes;

    private JABSCheckBox perCustomerCheckBox;
    private JABSCheckBox perRouteCheckBox;
    private JABSCheckBox routeStopCheckBox;
    private JABSCheckBox singleStickerCheckBox;
    private JABSCheckBox multiStickerCheckBox;
    private JABSCheckBox containerStickerCheckBox;
    private JABSStringTextField txtMinPackingDep;
    private JABSStringTextField txtMaxPackingDep;

    /**
     * Flags read once in initializeMainPanel. isLLG and isBUB compare the company short name with
     * the CustomerCode codes, ignoring case, and the others come from hasModule.
     */
    private boolean isLLG;
    private boolean isBUB;
    private boolean hasBagTags;
    private boolean hasLoadOptimizer;
    private boolean hasPrintTransportLabelsInAdv;
    private boolean hasAddressStickers;

    /** true while a print job of the form runs */
    private boolean printing;

    public PrintPutUpDocForm(Frame frame, ArrayList routes) throws Exception
    {
        super(frame);
        this.routes = routes;
        setTitle(res.getString("titlePrintPutUpDoc"));
        // This visibility is set here and not in initializeMainPanel because
        // isContainerStickerFlag needs routes, which is assigned only just above.
        containerStickerCheckBox.setVisible(isContainerStickerEnabled() && isContainerStickerFlag());
    }

    /**
     * Asks the server whether the current plant has the module. Any failure is reported and counts
     * as not having it, so the options that depend on the module stay hidden.
     */
    private boolean hasModule(String module)
    {
        try {
            return ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), module);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return false;
        }
    }

    public void initializeMainPanel() throws Exception
    {
        res = ABSResourceBundle.getBundle("PrintPutUpDoc_Res");
        String companyShortName = ProxyAppServer.getInstance().getCompanyShortName();
        isLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(companyShortName);
        isBUB = CustomerCode.BUB.getCode().equalsIgnoreCase(companyShortName);
        hasBagTags = hasModule("BAGTAGS");
        hasLoadOptimizer = hasModule("LOADOPTIMIZER");
        hasPrintTransportLabelsInAdv = hasModule("PRINTTRANSPORTLABELSINADV");
        hasAddressStickers = hasModule("PRINTADDRESSSTICKER");

        perCustomerCheckBox = new JABSCheckBox(res.getString("cbPerCustomer"));
        // Per-customer and per-route documents start selected, and all other boxes start
        // unselected.
        perCustomerCheckBox.setSelected(true);
        perRouteCheckBox = new JABSCheckBox(res.getString("cbPerRoute"));
        perRouteCheckBox.setSelected(true);
        routeStopCheckBox = new JABSCheckBox(res.getString("cbRouteStop"));
        singleStickerCheckBox = new JABSCheckBox(res.getString("cbSingleSticker"));
        multiStickerCheckBox = new JABSCheckBox(res.getString("cbMultiSticker"));
        // The sticker boxes show only with the PRINTADDRESSSTICKER module. The thread checks the
        // same flag again before printing stickers.
        singleStickerCheckBox.setVisible(hasAddressStickers);
        multiStickerCheckBox.setVisible(hasAddressStickers);
        containerStickerCheckBox = new JABSCheckBox(res.getString("cbContainerSticker"));
        txtMinPackingDep = new JABSStringTextField(10);
        txtMinPackingDep.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtMaxPackingDep = new JABSStringTextField(10);
        txtMaxPackingDep.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        // The six check boxes take rows 1 to 6, and row 7 holds the packing department range as
        // label, from field, label and to field.
        mainPanel.addComponent(perCustomerCheckBox, 1, 1, 4, 1);
        mainPanel.addComponent(perRouteCheckBox, 2, 1, 4, 1);
        mainPanel.addComponent(routeStopCheckBox, 3, 1, 4, 1);
        mainPanel.addComponent(singleStickerCheckBox, 4, 1, 4, 1);
        mainPanel.addComponent(multiStickerCheckBox, 5, 1, 4, 1);
        mainPanel.addComponent(containerStickerCheckBox, 6, 1, 4, 1);
        mainPanel.addComponent(new JLabel(res.getString("lblPackingDepartment")), 7, 1);
        mainPanel.addComponent(txtMinPackingDep, 7, 2);
        mainPanel.addComponent(new JLabel(res.getString("lblTo")), 7, 3);
        mainPanel.addComponent(txtMaxPackingDep, 7, 4);
    }

    public boolean actionOk()
    {
        // A second OK while a job runs is ignored, in addition to the button being disabled.
        if (printing) {
            return false;
        }
        // At least one of the six boxes must be ticked, otherwise an error message is shown and
        // nothing starts.
        if (!perCustomerCheckBox.isSelected() && !perRouteCheckBox.isSelected() && !routeStopCheckBox.isSelected()
                && !singleStickerCheckBox.isSelected() && !multiStickerCheckBox.isSelected() && !containerStickerCheckBox.isSelected()) {
            JOptionPane.showMessageDialog(this, res.getString("msgNothingSelected"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // A missing, empty or whitespace-only bound becomes null, and any other value is trimmed,
        // so an entry of space 12 space is passed as 12.
        String minPackingDep = txtMinPackingDep.getText() == null || txtMinPackingDep.getText().trim().length() == 0 ? null : txtMinPackingDep.getText().trim();
        String maxPackingDep = txtMaxPackingDep.getText() == null || txtMaxPackingDep.getText().trim().length() == 0 ? null : txtMaxPackingDep.getText().trim();
        try {
            // printing and the disabled button are set before the thread starts, so that
            // resetPrintingState in the thread always finds them set.
            printing = true;
            btnOk.setEnabled(false);
            // printStickers is true when either sticker box is ticked, and the thread then looks
            // for wiper boxes in each note.
            new MyThread(routes, minPackingDep, maxPackingDep, singleStickerCheckBox.isSelected() || multiStickerCheckBox.isSelected()).start();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            // If the thread cannot be created or started, the state is reset so that OK works
            // again.
            resetPrintingState();
            return false;
        }
        // false is returned on every path, including after a job has started.
        return false;
    }

    /** The form can print again. */
    void resetPrintingState()
    {
        printing = false;
        btnOk.setEnabled(true);
    }

    /** Put-up documents of BUB: generated outscan notes as delivery notes, the others as airplane tags. */
    boolean isBubMode()
    {
        return isBUB;
    }

    /** Stickers for the notes can be printed (module PRINTADDRESSSTICKER). */
    boolean isAutoStickerMode()
    {
        return hasAddressStickers;
    }

    /** Container stickers can be printed in advance (module PRINTTRANSPORTLABELSINADV). */
    boolean isContainerStickerEnabled()
    {
        return hasPrintTransportLabelsInAdv;
    }

    /** One of the routes prints transport labels, so container stickers are offered. */
    boolean isContainerStickerFlag()
    {
        // Without a route list no container stickers are offered.
        if (routes == null) {
            return false;
        }
        // The search stops at the first route that prints transport labels, and route controls
        // without a route are passed over.
        for (Iterator it = routes.iterator(); it.hasNext();) {
            RouteControl rc = (RouteControl) it.next();
            if (rc.getRoute() != null && rc.getRoute().isPrintTransportLabels()) {
                return true;
            }
        }
        return false;
    }

    /** Packing notes of load-optimized customers go to a separate document (module LOADOPTIMIZER). */
    boolean isOptimizedLoadEnabled()
    {
        return hasLoadOptimizer;
    }

    /**
     * Prints the stickers of the notes: one sticker per note, or with multiple stickers one per
     * transport label of the note's distribution point.
     */
    void printStickersForNotes(ArrayList notes) throws Exception
    {
        // All stickers of all notes go into one report run.
        ReportEngineNew ren = new ReportEngineNew("PackingNoteSticker.rpt");
        ArrayList parameters = new ArrayList();
        for (Iterator it = notes.iterator(); it.hasNext();) {
            PackingNote pn = (PackingNote) it.next();
            // One sticker per note by default. With the multiple box ticked and a distribution
            // point wanting more than one label, 3 labels give rows with copies 1, 2 and 3 for the
            // same note number.
            int copies = 1;
            if (multiStickerCheckBox.isSelected() && pn.getDistributionPoint() != null && pn.getDistributionPoint().getNoOfTransportLabels() > 1) {
                copies = pn.getDistributionPoint().getNoOfTransportLabels();
            }
            for (int copy = 1; copy <= copies; copy++) {
                parameters.add(new ReportParam(pn.getNoteNumber(), copy));
            }
        }
        // No rows, no report run.
        if (parameters.isEmpty()) {
            return;
        }
        // The rows are stored on the server, and the report finds them through the returned run
        // ID.
        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        PrintingEngineManager.getInstance().print(ren, PrintInvoiceReportNew.PRINT);
    }

    /**
     * Background job that prints the put-up documents for the selected route controls, reading the
     * owning form's check boxes and mode flags while it runs.
     */
    class MyThread extends Thread {

            /**
             * Copies of the form's values taken when OK was pressed. The check boxes themselves
             * are still read from the form while the thread runs.
             */
            ArrayList routes;
            String minPackingDep;
            String maxPackingDep;
            boolean printStickers;

            MyThread(ArrayList routes, String minPackingDep, String maxPackingDep, boolean printStickers) throws RemoteException {
                this.routes = routes;
                this.minPackingDep = minPackingDep;
                this.maxPackingDep = maxPackingDep;
                this.printStickers = printStickers;
            }

            @Override
            public void run() {
                try {

    				// The notes of all selected route controls within the packing department
    				// range, fetched once and reused by every report below.
    				ArrayList notes = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNotesForRouteControls(routes, minPackingDep, maxPackingDep, false);

                    // With nothing to print, the message shows only if a document was requested. The
                    // printing state is reset before returning so the form can be used again.
                    if (notes == null || notes.size() == 0) {
                        if (perCustomerCheckBox.isSelected() || perRouteCheckBox.isSelected() || routeStopCheckBox.isSelected()) {
                            JOptionPane.showMessageDialog(null, res.getString("msgFailed_to_find_packingnotes"));
                        }
                        resetPrintingState();
                        return;
                    }
                
                    // Split Packing Notes into 2 groups, based on origin
                    ArrayList<PackingNote> generatedOutscanPackingNotes = new ArrayList<PackingNote>();
                    ArrayList<PackingNote> nonGeneratedOutscanPackingNotes = new ArrayList<PackingNote>();
                    // Outside BUB mode both lists stay empty. Origin 2 marks generated outscan notes.
                    if (isBubMode()) {
    	                Iterator<PackingNote> packingNoteIterator = notes.iterator();
    	                while (packingNoteIterator.hasNext()) {
    	                	PackingNote packingNote = packingNoteIterator.next();
    	                	if (packingNote.getOrigin() == 2) {
    	                		generatedOutscanPackingNotes.add(packingNote);
    	                	}
    	                	else {
    	                		nonGeneratedOutscanPackingNotes.add(packingNote);
    	                	}
    	                }
                    }

                    //get Report Path from DB
                    String path;
                    path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");

                    //determine report language
                    Language language = null;
                    // The report language is the current user language when it translates
                    // descriptions, and the plant's language otherwise.
                    if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
                    	language = ABSSettings.getCurrentLanguage();
                    }else{
                    	language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
                    }
                    // Reloaded by ID so the language object comes from the customer manager rather
                    // than from the settings.
                    language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
                    String compShortName = "";
                    compShortName = ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName();
                    // An empty name never matches a customer code, so the customer-specific reports
                    // below are skipped.
                    if (compShortName == null) compShortName = "";
                
                    //get DelNote/PackingNote per customer
                    Iterator itRoutes = routes.iterator(); RouteControl rc1 = null;
                    String reportName = "";
                    ReportEngineNew ren = null;

                    // The report name is set by the last route that asks for a per-customer report,
                    // with packing status 4 choosing the delivery note layout. If no route qualifies
                    // it stays empty and both print helpers skip the packing note step.
                    while(itRoutes.hasNext()){

                        rc1 = (RouteControl)itRoutes.next();
                        if (perCustomerCheckBox.isSelected() && rc1.getRoute().getPutUpReportPerCustomer() != 0) {

                            if (rc1.getPackingstatus() == 4) reportName = "DeliveryNote.rpt";
                            else reportName = "Packingnote.rpt";

                        }

                    }

                    ren = new ReportEngineNew(reportName);
                    ArrayList parameters = new ArrayList();
                    ReportParam rp = null;
                    boolean atLeastOne = false;
                    // BUB mode splits the notes by origin. Standard mode may instead split them by
                    // load optimizer or switch to bag tags.
                    if (isBubMode()) {
                    	printPackingNotesBUB(reportName, path, language, notes, generatedOutscanPackingNotes, nonGeneratedOutscanPackingNotes);
                    }
                    else {
                    	printPackingNotesStandard(reportName, path, language, notes);
                    }

                    //get material delivery note per customer
                    ren = new ReportEngineNew("MatDeliveryNote.rpt");
                    parameters = new ArrayList();
                    rp = null;
                    Iterator it = notes.iterator();
                    PackingNote pn = null;
                    atLeastOne = false;
                    String languageCode = "";

                    while(it.hasNext()){
                    	pn = (PackingNote)it.next();

                        // A note gets material delivery note rows only when the per-customer box
                        // is ticked, its route asks for a per-customer report and its customer
                        // wants at least one delivery note for bulk put-up items.
                        if(perCustomerCheckBox.isSelected() && pn.getRoute().getPutUpReportPerCustomer() > 0 && pn.getCustomer().getDelnoteForBulkputupItems() > 0){
                    	
                        	// Each note prints in its customer's language when that language
                        	// translates descriptions, and otherwise in the report language.
                        	// languageCode ends up holding the value of the last qualifying note.
                        	if(pn.getCustomer().getLanguage().isTranslateDescription()){
                        		languageCode = pn.getCustomer().getLanguage().getCode();
                        	}else{
                        		languageCode = language.getCode();
                        	}

                            atLeastOne = true;
                            // The first copy uses index 0 and each further copy the next index. A
                            // customer setting of 3 gives indices 0, 1 and 2 for the same note.
                            rp = new ReportParam(pn.getNoteNumber(), 0, languageCode);
                            parameters.add(rp);
                        
                            for(int k = 2; k <= pn.getCustomer().getDelnoteForBulkputupItems(); k++){
                        	
                            	rp = new ReportParam(pn.getNoteNumber(), k-1, languageCode);
                                parameters.add(rp);
                            }

                        }

                    }

                    if(atLeastOne){
                	
                    	String lang2 = null;
                    	// A single note prints in the language picked for it in the loop above.
                    	// Otherwise the shared report language is used.
                    	if(notes.size() == 1)
                			lang2 = languageCode;
                	
                    	if (lang2 == null) lang2 = language.getCode();
                		
                        // The parameter rows are stored on the server under a run ID, and the report
                        // reads them through that ID. The local list is then cleared.
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        // PARAM_REPRINT false marks this as a first print.
                        ren.setParameter("{?PARAM_REPRINT}", "false");
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(lang2));
                        parameters.clear();
                        // This report always previews, with no lookup of a configured printer.
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }

                    //get bulkput up document per route
                    String weightUnit = "Kg";
                    // If the setting cannot be read, the default "Kg" stays.
                    try {
                        weightUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");

                    } catch (Exception e) {
                        // log only, printing continues with the default weight unit
                    	ExceptionHandler.handleWithLogOnly(e, "");
                    }

                    atLeastOne = false;
                    // A fresh engine and parameter list are used for each bulk run, so the
                    // per-route and per-depot rows never mix.
                    ren = new ReportEngineNew("Bulkputup.rpt");
                    parameters = new ArrayList();
                    rp = null;

                    it = notes.iterator();
                    while(it.hasNext()){

                        pn = (PackingNote)it.next();
                        // Notes of per-route routes are collected even when the per-route box is
                        // unticked, because the box is checked only before printing.
                        if(pn.getRoute().isPutUpReportPerRoute()){

                            rp = new ReportParam(pn.getNoteNumber());
                            parameters.add(rp);
                            atLeastOne = true;

                        }

                    }

                    // PARAM_PERDEPOT false marks the per-route variant of Bulkputup.rpt.
                    ren.setParameter("{?PARAM_PERDEPOT}",String.valueOf("false"));
                    ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(language.getCode()));
                    ren.setParameter("{?PARAM_PLANT}",ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                    ren.setParameter("{?PARAM_WEIGHT_UNIT}",String.valueOf(weightUnit));

                    // The per-route and per-depot bulk reports are both controlled by the per-route
                    // check box.
                    if(perRouteCheckBox.isSelected() && atLeastOne){

                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        parameters.clear();
                        // Uses the workstation's configured printer when one exists for this report,
                        // otherwise shows a preview.
                        if (PrintingEngineManager.getInstance().hasPrintConfiguration("RouteStatusControl", "Bulkputup.rpt", ABSSettings.getWorkstationSettings()) != null)
                            PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, 0, ABSSettings.getWorkstationSettings());
                        else
                            PrintingEngineManager.getInstance().printPreview(ren);

                    }

                    atLeastOne = false;
                    ren = new ReportEngineNew("Bulkputup.rpt");
                    parameters = new ArrayList();
                    rp = null;

                    it = notes.iterator();
                    while(it.hasNext()){

                        pn = (PackingNote)it.next();
                        // Same collection for per-depot routes, so a note whose route has both
                        // flags appears in both reports.
                        if(pn.getRoute().isPutUpReportPerDepot()){

                            rp = new ReportParam(pn.getNoteNumber());
                            parameters.add(rp);
                            atLeastOne = true;

                        }

                    }

                    ren.setParameter("{?PARAM_PERDEPOT}",String.valueOf("true"));
                    ren.setParameter("{?PARAM_LANGUAGECODE}",String.valueOf(language.getCode()));
                    ren.setParameter("{?PARAM_PLANT}",ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                    ren.setParameter("{?PARAM_WEIGHT_UNIT}",String.valueOf(weightUnit));

                    // Unlike the per-route run, this one always previews.
                    if(perRouteCheckBox.isSelected() && atLeastOne){

                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        parameters.clear();
                        PrintingEngineManager.getInstance().printPreview(ren);

                    }

                    atLeastOne = false;
                    ren = new ReportEngineNew("RouteStopPutUpList.rpt");
                    parameters = new ArrayList();
                    rp = null;
                    it = routes.iterator();
                    RouteControl rc = null;

                    while(it.hasNext()){

                        rc = (RouteControl)it.next();
                        // The route stop list rows are route control IDs, not note numbers, taken
                        // from every selected route whose route asks for the list.
                        if(rc.getRoute().getPutUpReportPerRouteStop() != 0){

                            rp = new ReportParam(rc.getID());
                            parameters.add(rp);
                            atLeastOne = true;

                        }

                    }

                    ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                    // The split flag comes from the last route control in the list.
                    Route r = rc.getRoute();
                    ren.setParameter("{?PARAM_SPLIT_PACK_DEPT}", String.valueOf(r.isSplitPerPackingDept()));
                    // A null department bound is sent as the text null by String.valueOf.
                    ren.setParameter("{?PARAM_MIN_PACK_DEPT}", String.valueOf(minPackingDep));
                    ren.setParameter("{?PARAM_MAX_PACK_DEPT}", String.valueOf(maxPackingDep));

                    if(atLeastOne){

                        // The run ID is created before the route stop box is looked at, and the
                        // extra sortings below use it whether or not the main list prints.
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        parameters.clear();
                        if (routeStopCheckBox.isSelected()) {
                            if (PrintingEngineManager.getInstance().hasPrintConfiguration("RouteStatusControl", "RouteStopPutUpList.rpt", ABSSettings.getWorkstationSettings()) != null)
                                PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, 0, ABSSettings.getWorkstationSettings());
                            else
                                PrintingEngineManager.getInstance().printPreview(ren);
                        }
                    
                        //BNL: additional RouteStopPutUpList reports with different sorting
                        boolean printAdditionalRpt = CustomerCode.BNL.getCode().equalsIgnoreCase(compShortName) && ABSSettings.getCurrentBusinessUnit().getCode().equals("171");                    
                        // The extra sortings reuse the same run ID, so no new parameter rows are
                        // stored.
                        if(printAdditionalRpt){

                            ren = new ReportEngineNew("RouteStopPutUpListPackDpt.rpt");
                            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                            PrintingEngineManager.getInstance().printPreview(ren);

                            ren = new ReportEngineNew("RouteStopPutUpListFinMeth.rpt");
                            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                            PrintingEngineManager.getInstance().printPreview(ren);
                        }

                    }

                    //PCO: combined sorting list for all routes
                    if(routes != null && routes.size() > 0 && CustomerCode.PCO.getCode().equalsIgnoreCase(compShortName)){
                    
                        ren = new ReportEngineNew("SortingList.rpt");
                        parameters = new ArrayList();
                        rp = null;
                        it = routes.iterator();
                        while(it.hasNext()){
                            rc = (RouteControl)it.next();
                            rp = new ReportParam(rc.getID());
                            parameters.add(rp);
                        }
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        parameters.clear();
                        PrintingEngineManager.getInstance().printPreview(ren);
                    }
                
                    // The state is reset before stickers print, so sticker printing runs after the
                    // form is already released.
                    resetPrintingState();
            			
                    // Stickers need the module and a ticked sticker box, and printStickersForNotes
                    // then chooses single or multiple copies.
                    if (isAutoStickerMode() && (singleStickerCheckBox.isSelected() || multiStickerCheckBox.isSelected())) {
                    	printStickersForNotes(notes);
                    }

                    // Requires both the feature switch and the workstation setting, then the flag and
                    // the check box.
                    if (isContainerStickerEnabled() && ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
             	        if (isContainerStickerFlag() && containerStickerCheckBox.isSelected()) {
             	            it = notes.iterator();
             	            while(it.hasNext()){
             	            	pn = (PackingNote)it.next();

             	                // One call per note of a route that prints transport labels, using
             	                // the label count of the note's distribution point and the report
             	                // language.
             	                if(pn.getRoute().isPrintTransportLabels()){
             	                	// show container stickers in advance
             	                	PrintContainerStickersForm.printContainerStickerInAdvance(true, pn.getDistributionPoint().getNoOfTransportLabels(), pn.getID(), language);
             	                }
             	            }
             	        }
                    }

                } catch (Exception e) {

                    // Any failure in the steps above is shown in a dialog with the
                    // msgFailed_to_print text.
                    ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_print"));
                }
            }
        
            /**
             * Decides how the per-customer notes print outside BUB mode. LLG with bag tags
             * replaces the notes by bag tags for the packing note layout. With the load optimizer,
             * the packing note layout is split into the normal list and
             * OptimizedLoadPackingDoc.rpt. Otherwise all notes print with reportName, and an empty
             * reportName prints nothing.
             */
            void printPackingNotesStandard(String reportName, String path, Language language, ArrayList<PackingNote> notes) throws java.lang.Exception {
                // In this mode the list passed on holds bag tags, not packing notes, and the list
                // helper reads it that way.
                if (isLLG && hasBagTags && reportName.equals("Packingnote.rpt")) {
                	// The bag tags are fetched again for the same route controls and department
                	// range, not derived from the notes already loaded.
                	ArrayList bagTags = ProxyAppServer.getInstance().getDeliveryMgr().getBagTagsForRouteControls(routes, minPackingDep, maxPackingDep);
                	printPackingNotesList(bagTags, reportName, path, language);
                }
                else if (!reportName.equals("")) {
            	
    				if (isOptimizedLoadEnabled() && reportName.equals("Packingnote.rpt")) {

    					Iterator it = notes.iterator();
					
    					ArrayList packingNoteReportList = new ArrayList();
    					ArrayList OptimizedLoadDocReportList =  new ArrayList();
                	
    					while(it.hasNext()){
    						PackingNote pn = (PackingNote)it.next();
        					// The first packing note line's product decides whether the note goes to
        					// the optimized-load document.
        					if (pn.getCustomer().isAutoLoadPacking() && pn.getCustomer().getPrintLoadOptimizerDocument() == 1){
        						// A note whose line list is null stays in the normal list.
        						if(pn.getAllPackingNoteLines() != null){
        						PackingNoteLine pnl = (PackingNoteLine) pn.getAllPackingNoteLines().get(0);
        							// Only a first product with both a nonzero maximum cart
        							// quantity and a nonzero packing group sends the note to the
        							// optimized document.
        							if(pnl.getProduct().getMaxCartQty() != 0 && pnl.getProduct().getPackingGroup() != 0)
        								// Create separate report with delivery notes with autoloader/loadoptimisation 
        							OptimizedLoadDocReportList.add(pn);
        							else 
        								packingNoteReportList.add(pn);
        						} else packingNoteReportList.add(pn);
        					}
        					else 
    							packingNoteReportList.add(pn);
    					}
					
    			        printPackingNotesList(packingNoteReportList, reportName, path, language);
    			        // Printed as a separate document. An empty list prints nothing because no
    			        // parameter is added.
    			        printPackingNotesList(OptimizedLoadDocReportList,"OptimizedLoadPackingDoc.rpt", path, language);
    				} 
    				else {
    					printPackingNotesList(notes, reportName, path, language);
    				}
                }
            }
        
            /**
             * Applies the same optimizer split as the standard helper, but further splits the
             * remaining notes by origin: origin 2 prints with DeliveryNote.rpt and every other
             * origin with AirplaneTag.rpt. Without the optimizer, the delivery note layout uses
             * the origin lists split in run, and the packing note layout prints all notes in one
             * report. An empty reportName prints nothing.
             */
            void printPackingNotesBUB(String reportName, String path, Language language, ArrayList<PackingNote> notes, 
            		ArrayList<PackingNote> generatedOutscanPackingNotes, ArrayList<PackingNote> nonGeneratedOutscanPackingNotes) throws java.lang.Exception {
                if (!reportName.equals("")) {
        	
    				if (isOptimizedLoadEnabled() && reportName.equals("Packingnote.rpt")) {

    					Iterator it = notes.iterator();
					
    					ArrayList OptimizedLoadDocReportList =  new ArrayList();
    					ArrayList<PackingNote> packingNoteReportListGeneratedOutscan = new ArrayList<PackingNote>();
    					ArrayList<PackingNote> packingNoteReportListNonGeneratedOutscan = new ArrayList<PackingNote>();
                	
    					while(it.hasNext()){
    						PackingNote pn = (PackingNote)it.next();
        					if (pn.getCustomer().isAutoLoadPacking() && pn.getCustomer().getPrintLoadOptimizerDocument() == 1){
        						if(pn.getAllPackingNoteLines() != null){
        						PackingNoteLine pnl = (PackingNoteLine) pn.getAllPackingNoteLines().get(0);
        							if(pnl.getProduct().getMaxCartQty() != 0 && pnl.getProduct().getPackingGroup() != 0)
        								// Create separate report with delivery notes with autoloader/loadoptimisation 
        							OptimizedLoadDocReportList.add(pn);
        							else if (pn.getOrigin() == 2) {
        								packingNoteReportListGeneratedOutscan.add(pn);
        							}
        							else {
        								packingNoteReportListNonGeneratedOutscan.add(pn);
        							}
        						} 
        						else if (pn.getOrigin() == 2) {
    								packingNoteReportListGeneratedOutscan.add(pn);
    							}
    							else {
    								packingNoteReportListNonGeneratedOutscan.add(pn);
    							}
        					}
    						else if (pn.getOrigin() == 2) {
    							packingNoteReportListGeneratedOutscan.add(pn);
    						}
    						else {
    							packingNoteReportListNonGeneratedOutscan.add(pn);
    						}
    					}

    			        printPackingNotesList(packingNoteReportListGeneratedOutscan, "DeliveryNote.rpt", path, language);
    			        printPackingNotesList(packingNoteReportListNonGeneratedOutscan, "AirplaneTag.rpt", path, language);
    			        printPackingNotesList(OptimizedLoadDocReportList,"OptimizedLoadPackingDoc.rpt", path, language);
    				} 
    				else if (!"Packingnote.rpt".equals(reportName)) {
    					printPackingNotesList(generatedOutscanPackingNotes, "DeliveryNote.rpt", path, language);
    			        printPackingNotesList(nonGeneratedOutscanPackingNotes, "AirplaneTag.rpt", path, language);
    				}
    				else {
    					// Packing note layout without optimized load prints all notes in one report.
    					printPackingNotesList(notes, reportName, path, language);
    				}
    		    }
            }
        
            /**
             * Builds one report run from the list and previews it. With LLG and bag tags the list
             * is read as BagTag objects, one row each. Otherwise it is read as PackingNotes,
             * filtered per note, with wiper notes diverted to wiper stickers.
             */
            void printPackingNotesList(ArrayList notes, String reportName, String path, Language language) throws java.lang.Exception {
    	        // print packing note
    	        ReportEngineNew ren = new ReportEngineNew(reportName);
    	        ArrayList parameters = new ArrayList();
    	        ReportParam rp = null;
    	        PackingNote pn = null;
    	        Iterator it = notes.iterator();
    	        boolean atLeastOne = false;
	
    	        // Each bag tag becomes one parameter row carrying the bag's primary ID and Y or N for
    	        // an extra bag.
    	        if (isLLG && hasBagTags) {
    	        	BagTag bt = null;
    	        	// -1 makes the first tag always count as a new delivery point.
    	        	long prevDeliveryPointID = -1;
    	        	int pos = 0;
    	            while(it.hasNext()){
    	            	// atLeastOne is set for every tag, so any non-empty tag list prints.
    	            	atLeastOne = true;
    	            	bt = (BagTag)it.next();
    	            	// The position restarts at 1 whenever the delivery point changes from the
    	            	// previous tag.
    	            	if (prevDeliveryPointID != bt.getPackingNote().getDeliveryPoint().getID()) {
    	            		prevDeliveryPointID = bt.getPackingNote().getDeliveryPoint().getID();
    	            		pos = 1;
    	            	}
	            	
    	            	// The row is added to the list before its string values are set; the list
    	            	// holds the same object, so those values still reach createReportParams.
    	            	rp = new ReportParam(bt.getPackingNote().getNoteNumber());
    	            	parameters.add(rp);
    	            	rp.setStringValue(bt.getPrimaryID());
    	                rp.setStringValue2(((bt.isExtraBag()) ? "Y" : "N"));
    	            }
    	        }
    	        else {
	        	
    	        	ArrayList wiperNotes = new ArrayList();
    	        	boolean isWiper = false;
    	        	// Built before the loop so each note already carries its department sequence and
    	        	// the map holds complete totals when parameters are added.
    	        	HashMap<Long, Integer> noteTotalPerDepartment = calculateSequencePerDepartment(notes);
    	            while(it.hasNext()){
	
    	            	pn = (PackingNote)it.next();
	            	
    	                // Only notes whose route asks for a per-customer report are considered at
    	                // all.
    	                if(pn.getRoute().getPutUpReportPerCustomer() > 0){
    	                	// One server call per note finds out whether the note has any line
    	                	// that is not bulk.
    	                	boolean notOnlyBulkLines = ProxyAppServer.getInstance().getDeliveryMgr().hasAnyLinesNotBulk(pn.getID());
    	                	// Print when the customer wants no separate bulk delivery note, or wants
    	                	// one and this note also has non-bulk lines. Otherwise the note is covered
    	                	// only by the material delivery note.
    	                	if ((pn.getCustomer().getDelnoteForBulkputupItems() > 0 && notOnlyBulkLines) ||
    	                			pn.getCustomer().getDelnoteForBulkputupItems() == 0) 
    	                	{
    							//if printStickers is true then we need to check whether we have any Wiper varient there or not.
    		                	isWiper = false;
    		                    // The wiper check runs only when stickers were requested. A failed
    		                    // lookup counts as no wiper.
    		                    if(printStickers) {
    		                        try {
    		                        	isWiper = ProxyAppServer.getInstance().getDeliveryMgr().packingNoteContainsWiperBox(pn.getID());
    		                        }
    		                        catch (Exception ex) {
    		                        	// log only, the note is then treated as not containing a wiper
    		                        	ExceptionHandler.handleWithLogOnly(ex, "");
    		                        	isWiper = false;
    		                        }
    		                    }
		                    
    	                        // A note with a wiper box is left out of the report and collected once
    	                        // by ID, so the wiper stickers print instead of a packing note.
    	                        if (isWiper) {
    	                        	if (!wiperNotes.contains(pn.getID())) 
    	                        		wiperNotes.add(Long.valueOf(pn.getID()));
    	                        	continue;
    	                        }
    	                        // Suppressed customers are skipped, and nothing prints unless the
    	                        // workstation's delivery note processing setting is 1.
    	                        if (pn != null && !pn.getCustomer().isSuppressPrintDelNote()
    	                        		&& ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1) {
    		                        rp = new ReportParam(pn.getNoteNumber());
    		                        rp.setStringValue(language.getCode());
    		                        // Number 1 is the note's sequence within its department and number
    		                        // 2 is that department's total, for example 2 and 2 for the second
    		                        // of two notes.
    		                        if (reportName == "Packingnote.rpt") {
    	                        		rp.setNumber1Value(pn.getNoOfInvoiceHeaderIds());
    		                            rp.setNumber2Value(noteTotalPerDepartment.get(pn.getDepartment().getID()));
    	                        	}
    		                        parameters.add(rp);
    		                        atLeastOne = true;
    	                        }
    	                    }
    	                }
    	            }
	            
    	           //Print Wiper Sticker if some packing note has Wiper
    	           if (wiperNotes != null && wiperNotes.size() > 0) {
    	        	   PrintWiperSticker pws = new PrintWiperSticker();
    	        	   pws.printStickers(wiperNotes, true);
    	           }
	           
    	           // These three parameters are set only on the packing note path, not for bag
    	           // tags.
    	           ren.setParameter("{?REPRINT}", "false");
    	           ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "true");
    	           ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", "false");
    	        }
	        
    	        // The report language applies to both paths, while each note row carries its own
    	        // language code as well.
    	        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
    	        // The report runs only if at least one row was added and a report file name is set.
    	        if(atLeastOne && ren.getReportFileName() != null && !ren.getReportFileName().trim().equals("")){
	
    	            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    	            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
    	            parameters.clear();
    	            // Every run of this helper ends in a preview, never a direct print.
    	            PrintingEngineManager.getInstance().printPreview(ren);
    	        }
            }
        
            /**
             * Numbers the notes within each department in list order and returns the total per
             * department. Notes in departments A, B, A get sequences 1, 1, 2 and the map holds A=2,
             * B=1. The sequence is written into the note's invoice-header-count field, so this mutates
             * the notes passed in.
             */
            private HashMap<Long, Integer> calculateSequencePerDepartment(ArrayList notes){
        		// The map is keyed by department ID and holds the count so far, which ends as the
        		// total per department.
        		HashMap<Long, Integer> map = new HashMap();
        		PackingNote pn = null;
        		int prio = 0;
        		long departmentID = 0;
    		
        		for (int i = 0; i < notes.size(); i++) {

        			pn = (PackingNote) notes.get(i);
        			// Every note must have a department, because its ID is read without a check.
        			departmentID = pn.getDepartment().getID();
    			
    	    		if(map.get(departmentID) != null){
	    			
    	    			prio = map.get(departmentID);
    	    			prio ++;
    	    			pn.setNoOfInvoiceHeaderIds(prio);
    	    			map.put(departmentID, prio);
	    			
	    			
    	    		}else{
	    			
    	    			map.put(departmentID, 1);
    	    			pn.setNoOfInvoiceHeaderIds(1);
	    			
    	    		}
	    			
        		}
    		
        		return map;
        	}

        }
}
