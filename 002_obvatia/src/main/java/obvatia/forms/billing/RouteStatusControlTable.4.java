package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.MaintainDeliveryNotesForm;
import obvatia.forms.delivery.ProcessExportPDSForm;
import obvatia.forms.delivery.ReportPlantMerchandiseRequirementForm;
import obvatia.forms.delivery.StraightEvenReturnForm;
import obvatia.forms.garment.MaintainSalesNotesForm;
import obvatia.forms.garment.MountingOrderStatusControlForm;
import obvatia.forms.scan.CompletnessCheckDialog;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionListener;

/**
 * This class represents a table panel for displaying information on
 * {@link RouteControl} records.
 */
public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener, ListSelectionListener {

    // ---------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------
    private transient ABSResourceBundle res;

    // Toolbar buttons
    MyABSButton btnStartSoilCountEntry;
    MyABSButton btnReasonabilityReport;
    MyABSButton btnGeneratePutUpDoc;
    MyABSButton btnCompletenessCheck;
    MyABSButton btnRouteOptimization;
    MyABSButton btnGenerateDelDocs;
    MyABSButton btnStraightEvenReturnEntry;
    MyABSButton btnStartSettlement;
    MyABSButton btnRouteList;
    MyABSButton btnMarkCompleted;
    MyABSButton btnBagTagsPickUp;
    MyABSButton btnPrintPutUpDoc;
    MyABSButton btnMerchRequirement;
    MyABSButton btnSummarySettlement;
    MyABSButton btnReprintMatScanlist;
    MyABSButton btnReprintScanPerRoute;
    MyABSButton btnBagTagsReturn;
    MyABSButton btnMarkReadyForTransferToPDA;
    MyABSButton btnExportMatSortInfo;
    MyABSButton btnExportMatSortInfoPositek;
    MyABSButton btnRouteFollowUp;

    Timer timer;

    boolean settingASCIIOrderForm = false;

    private JFrame settlementFrame;
    private JFrame soilCountEntryFrame;
    private JFrame straightEvenReturnEntryFrame;

    private JFrame packingAndDeliveryNotesFrame; // Frame for displaying packing and delivery notes
    private JFrame salesNoteFrame;
    private JFrame mountingOrdersFrame;

    private SettlementForm settlementForm;
    
    private MaintainDeliveryNotesForm maintainDeliveryNotesForm; // Packing and delivery notes for selected route
    private MaintainSalesNotesForm salesNoteForm; // Sales notes for selected route
    private MountingOrderStatusControlForm mountingOrderStatusControlForm; // Mounting orders for selected route
    
    private StraightEvenReturnForm straightEvenReturnEntryForm;
    private boolean allNotes;
    private CompletnessCheckDialog completnessCheckDialog;
    
    private GenerateRCInvoicesForm dlgGenerateRCInvoices;
    private GeneratePutUpDocumentsForm dlgGeneratePutUpDocuments;
    private PrintPutUpDocForm dlgPrintPutUpDoc;
    
    private SoilCountEntryForm soilCountEntryForm;
    
    ReportSoilReasonability reasonabilityForm;
    ReportPlantMerchandiseRequirementForm plantMerchandiseForm;

    boolean hasRouteAssistant;
    boolean hasRouteAssistantEU;
    boolean hasRouteAssistantPDS;

    transient ActionListener timerActionListener;
    JFrame frameRouteAssistant = null;
    RouteAssistantForm rsa = null;
    boolean refreshAll = false;

    MyABSButton btnViewPackingAndDeliveryNotes;
    MyABSButton btnViewClientDeliveryNotes;
    MyABSButton btnViewSalesNotes;
    MyABSButton btnViewMountingOrders;

    transient ActionListener buttonActionListener;

    private MarkReadyForTransferToPDAForm dlgMarkReadyForTransferToPDA;
    private ExportMatSortInfoForm dlgExportMatSortInfo;
    private ExportMatSortInfoPositekForm dlgExportMatSortInfoPositek;

    private boolean hasMatSortInterface;
    private boolean hasMatSortInterfacePositek;
    boolean hasWashRoom;

    private MarkReadyForTransferToMetricForm dlgMarkReadyForTransferToMetric;
    private ProcessExportPDSForm processExportPDSDlg;
    private boolean hasBagTags;
    private boolean hasPWBBASIS;

    //Prints the route list and, where configured, the order forms of the given route controls
    private void doPrintRouteList(ArrayList routeControlsToBePrinted) {
        try {
            // The value read from REPORT_PATH is assigned to path but never read afterwards; the
            // report engines below are built from bare file names.
            String path = ""; 
            //this is the base path that must be appended with the name of the report
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            
            String compName = ProxyAppServer.getInstance().getCompanyShortName();
            boolean isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(compName);
            boolean isNAF = CustomerCode.NAF.getCode().equalsIgnoreCase(compName);
            boolean isLST = CustomerCode.LST.getCode().equalsIgnoreCase(compName);
            String plantCode = ABSSettings.getCurrentBusinessUnit().getPlant().getCode();
            

            boolean isEDE_BNL = false;
            // Plant code "161" combined with the BNL company selects the EDE variant of the route
            // list report; other BNL plants and all other companies use RouteList.rpt.
            if (plantCode.equals("161") && isBNL) {
                isEDE_BNL = true;
            }
            Language language = null;
            // When the user's language translates descriptions it is used; otherwise the plant
            // language applies. The chosen language is then reloaded from the server by ID, so its
            // code comes from the stored record.
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

            ReportEngineNew ren = null;
            if (isEDE_BNL) {
                ren = new ReportEngineNew("RouteList.EDE.rpt");
            } else {
                ren = new ReportEngineNew("RouteList.rpt");
            }
            
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;

            boolean atLeastOne = false;

            ArrayList routeControlsForOrderForm = new ArrayList();
            //Create report parameter rows for each RouteControl
            Iterator ite = routeControlsToBePrinted.iterator();
            while (ite.hasNext()) {
                RouteControl rc = (RouteControl) ite.next();
                rp = new ReportParam(rc.getID());
                parameters.add(rp);
                atLeastOne = true;
                
                // A nonzero print-order-form flag on the route collects the route control for the
                // second, order-form print pass; the route list itself is printed for every
                // selected route control regardless.
                if (rc.getRoute().getPrintOrderForm() != 0) {
                    //add the route control for which the order form have to be printed
                    routeControlsForOrderForm.add(rc);
                }
            }


            // atLeastOne is false only for an empty input list. In that case no report params are
            // created on the server and no route list is printed, but the order-form pass is still
            // reached and finds nothing to do.
            if (atLeastOne) {
                // The server stores one ReportParam row per route control and returns a run ID;
                // the report selects its rows by this ID, so it must be set before printing.
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));

                ren.setParameter("{?PARAM_PRINT_ALL_DELNOTES}", String.valueOf(allNotes));

      
                // For LST a single route control is printed with mode 2 and several with mode 0,
                // both with the flag false. All other companies use mode 0 with the flag true.
                if (isLST) {
                    if (routeControlsToBePrinted.size() == 1) {
                        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 2, "RouteStatusControl", false, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
                    } else {
                        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", false, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
                    }
                } else {
                    PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
                }
            }
            
            //Print the order form for the routes.
            Workstation ws = ABSSettings.getWorkstationSettings();
            // Order forms print only when at least one route asks for them and the workstation's
            // own print-order-form setting is nonzero; both must hold.
            if (routeControlsForOrderForm.size() > 0 && ws.getPrintOrderForm() != 0) {
                //there are route controls with a route for which we have to print an order form.
                if (settingASCIIOrderForm) {
                    ProxyAppServer.getInstance().getCustomerMgr().printASCIIOrderForm(routeControlsForOrderForm);
                } else if (!isNAF) {
                    Iterator orderRouteIterator = routeControlsForOrderForm.iterator();
                    ArrayList customers = new ArrayList();
                    ArrayList customersForThisRC = null;
                    RouteControl orderRouteControl = null;

                    parameters = new ArrayList();
                    // paramCounter runs across all route controls, not per route control, so every
                    // customer row in one run gets a distinct sequence number starting at 1.
                    int paramCounter = 1;
                    atLeastOne = false;

                    while (orderRouteIterator.hasNext()) {
                        orderRouteControl = (RouteControl) orderRouteIterator.next();
                        customersForThisRC = ProxyAppServer.getInstance().getCustomerMgr().getCustomersToPrintOrderForm(orderRouteControl);
                        // customers gathers every customer across all route controls; it only
                        // serves to detect the single-customer case for the language below.
                        customers.addAll(customersForThisRC);

                        rp = null;
                        Iterator it = customersForThisRC.iterator();
                        Customer c = null;
                        while (it.hasNext()) {
                            c = (Customer) it.next();
                            long id = c.getID();

                            rp = new ReportParam(id, paramCounter++);
                            rp.setDateValue1(orderRouteControl.getDrivingDate());
                            rp.setNumber1Value(c.getTdcCode());
                            rp.setNumber2Value(orderRouteControl.getRoute().getID());
                            rp.setNumber4Value(c.getIlnNumber());
                            rp.setStringValue2(c.getExtraname1());
                            rp.setNumber5Value(ABSSettings.getCurrentBusinessUnit().getID());

                            parameters.add(rp);
                            atLeastOne = true;
                        }// Loop about Customer
                    }// Loop about the Route controls


                    //Get language; set Format if atLeastOne
                    String customerLangCode = null;
                    long idOneCust = 0;
                    Customer singleCustomer = null;
                    // The customer's own language is used only when exactly one customer results
                    // overall. A failed lookup is logged without a dialog and falls back like a
                    // missing language.
                    if (customers != null && customers.size() == 1) { //Find single customer
                        singleCustomer = (Customer) customers.get(0);
                        idOneCust = singleCustomer.getID();
                        try {
                            Language oneLang = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(idOneCust);
                            if (oneLang != null) // may be null (return null)
                            {
                                customerLangCode = oneLang.getCode();
                            }
                        } catch (Exception ex) {
                            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
                        }

                    }
                    // Falls back to the language chosen for the route list whenever there are zero
                    // or several customers, or the single customer has no language.
                    if (customerLangCode == null) {// no customers (or single customer without language) , may be mupltiple customers (from several different RouteControls)
                        customerLangCode = language.getCode();
                    }

                    // No order form is printed if the qualifying routes yielded no customers, even
                    // though the route controls asked for one.
                    if (atLeastOne) {
                        ren = new ReportEngineNew("OrderForm.rpt");
                        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                        Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
                        // Blank street, phone and fax are written back onto the shared current
                        // plant object as empty strings, so the change persists for later readers
                        // of that plant in this session.
                        if (plant.getAddress().getStreet() == null) {
                            plant.getAddress().setStreet("");
                        }
                        if (plant.getPhoneNo() == null) {
                            plant.setPhoneNo("");
                        }
                        if (plant.getFaxNo() == null) {
                            plant.setFaxNo("");
                        }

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

                        // The department and distribution-point ranges 0 to 999999 and ID -1 are
                        // set so that no department or distribution-point filtering applies to
                        // this print.
                        ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
                        ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));

                        ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(0));
                        ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(999999));

                        ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));

                        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(customerLangCode));
                        ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}", String.valueOf(-1));

                        ren.setParameter("{?PARAM_PRINTDELIVERYDATE}", String.valueOf(true));

                        PrintingEngineManager.getInstance().doPrintConfigured(ren, "OrderForm.rpt", 0, "RouteStatusControl", false, ren.getNoOfCopies(), ws);
                    }
                } else { //print XML orderform
                    //the XML order forms are printed by the server to the configured printer
                    ren = new ReportEngineNew("OrderForm.rpt");
                    // The print configuration is applied only to learn the configured printer
                    // name; the server does the printing itself. A ServerArchipelException is
                    // shown as its own message, while any other failure reaches the outer handler.
                    PrintingEngineManager.getInstance().setPrintConfiguration(ren, ren.getReportFileName(), ws);
                    String printerLocation = ren.getPrinterName();
                     
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().printXMLOrderForm(routeControlsForOrderForm, printerLocation);
                    } catch (ServerArchipelException e) {
                        JOptionPane.showMessageDialog(this, e.getMessage(), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch(Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    public void actionMerchRequirementReport() {
        // Only one merchandise requirement form is kept open; a previous one is cancelled and
        // disposed before a new one is created.
        if (plantMerchandiseForm != null) {
            plantMerchandiseForm.actionCancel();
            plantMerchandiseForm.dispose();
        }

        try {
            // The driving date of the selected route is the default, and today's date is used when
            // the selected row has no object. If no row is selected, the conversion of row -1
            // decides what happens.
            RouteControl rc = (RouteControl) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
            Date date = new Date(System.currentTimeMillis());
            if (rc != null) {
                date = rc.getDrivingDate();
            }
            plantMerchandiseForm = new ReportPlantMerchandiseRequirementForm(getParentFrame(), date);
            plantMerchandiseForm.setVisible(true);
        } catch(Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

     public void actionStartSettlement() {
        if (settlementFrame != null) {
            settlementFrame.dispose();
        }

        // The previous settlement form is destroyed without checking the result, unlike the
        // window-close path, so a refusal to close is ignored here.
        if (settlementForm != null) {
            settlementForm.actionDestroy();
        }

        settlementFrame = new JFrame(res.getString("titleSettlement")) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    // If the settlement form refuses to close, the window stays open and the table
                    // stays disabled. super.processWindowEvent has already run by then, so the
                    // default close operation of the frame still applies.
                    if (settlementForm != null && !settlementForm.actionDestroy()) {
                        return;
                    }
                    setVisible(false);
                    setEnableControlsForStartSettlement(true);
                    dispose();
                    processFinished();
                    refreshAll();
                }
            }
        };
        // The table and toolbar are disabled while settlement is open; only a successful close
        // re-enables them, so every exit path must call setEnableControlsForStartSettlement(true).
        setEnableControlsForStartSettlement(false);
        settlementFrame.setIconImage(MainFrame.getInstance().getIconImage());

        JPanel contentPane = (JPanel) settlementFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        settlementForm = new SettlementForm(this, getAccessLevel(), settlementFrame);
        // Only the first selected route is settled; an empty selection fails here after the table
        // has already been disabled.
        RouteControl rc = (RouteControl) getSelectedRoutes().get(0);
        settlementForm.setIndependentForm(false);
        settlementForm.fillRouteControl(rc);
        // dialogOpened is paired with processFinished in the close handler.
        dialogOpened();
        contentPane.add(settlementForm);
        settlementFrame.pack();
        settlementFrame.setLocationRelativeTo(getParentFrame());
        settlementFrame.setVisible(true);
    }

    /**
     * Disables all toolbar buttons, the selection button and the panel itself, so a child form
     * that is running cannot be started twice.
     */
    private void setEnableTable(boolean enable) {
        toolBar.setEnableAllButtons(enable);
        btnChooseSelection.setEnabled(enable);
        setEnabled(enable);
    }
    
    public void setEnableControlsForStartSettlement(boolean enable) {
        btnStartSettlement.setEnabled(enable);
        setEnableTable(enable);
    }

    public void setEnableControlsForStraightEvenReturn(boolean enable) {
        btnStraightEvenReturnEntry.setEnabled(enable);
        setEnableTable(enable);
    }

    // ---------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------
    /**
     * dispose all forms to destroy whole Dialog
     *
     * @return boolean
     */
    @Override
    public boolean actionDestroy() {
        return actionDestroy(false);
    }

    /*
     * Closes all open child frames and dialogs and detaches the listeners.
     */
    @Override
    public boolean actionDestroy(boolean poolJPO) {
        // The route assistant is torn down before the superclass check and regardless of its
        // result, so it is gone even when destroy returns false.
        if (frameRouteAssistant != null) {
            frameRouteAssistant.dispose();
            frameRouteAssistant.setContentPane(new JPanel());
            frameRouteAssistant = null;
        }
        if (rsa != null) {
            rsa.actionDestroy();
            rsa = null;
        }

        // Nothing below runs if the superclass refuses to close, and the method then returns
        // false.
        if (super.actionDestroy(poolJPO)) {
            if (timer != null) {
                timer.stop();
                timer.removeActionListener(timerActionListener);
            }
            timer = null;

            // The timer is stopped and the selection listener removed before the child forms are
            // closed, so no refresh fires on a half-destroyed panel.
            table.getSelectionModel().removeListSelectionListener(this);

            // A settlement or straight-even-return form that refuses to close aborts the destroy
            // with false, although the timer and listener above are already removed.
            if (settlementForm != null && !settlementForm.actionDestroy()) {
                return false;
            }
            if (settlementFrame != null) {
                settlementFrame.dispose();
            }

            if (straightEvenReturnEntryForm != null && !straightEvenReturnEntryForm.actionDestroy()) {
                return false;
            }
            if (straightEvenReturnEntryFrame != null) {
                straightEvenReturnEntryFrame.dispose();
            }
            if (completnessCheckDialog != null) {
                completnessCheckDialog.dispose();
            }
            if (dlgGenerateRCInvoices != null) {
                dlgGenerateRCInvoices.dispose();
            }
            if (dlgGeneratePutUpDocuments != null) {
                dlgGeneratePutUpDocuments.dispose();
                dlgGeneratePutUpDocuments = null;
            }
            if (dlgPrintPutUpDoc != null) {
                dlgPrintPutUpDoc.dispose();
            }
            if (soilCountEntryFrame != null) {
                soilCountEntryFrame.dispose();
            }
            if (soilCountEntryForm != null) {
                soilCountEntryForm.actionDestroy();
            }
            if (reasonabilityForm != null) {
                reasonabilityForm.dispose();
            }
            if (frameRouteAssistant != null) {
                frameRouteAssistant.dispose();
            }
            if (rsa != null) {
                rsa.actionDestroy();
            }
            if (plantMerchandiseForm != null) {
                plantMerchandiseForm.actionCancel();
                plantMerchandiseForm.dispose();
            }
            if (packingAndDeliveryNotesFrame != null) {
                packingAndDeliveryNotesFrame.dispose();
            }
            if (maintainDeliveryNotesForm != null) {
                maintainDeliveryNotesForm.actionDestroy();
            }
            if (salesNoteFrame != null) {
                salesNoteFrame.dispose();
            }
            if (salesNoteForm != null) {
                salesNoteForm.actionDestroy();
            }
            if (mountingOrdersFrame != null) {
                mountingOrdersFrame.dispose();
            }
            if (mountingOrderStatusControlForm != null) {
                mountingOrderStatusControlForm.actionDestroy();
            }

            btnStartSoilCountEntry.removeActionListener(buttonActionListener);
            btnReasonabilityReport.removeActionListener(buttonActionListener);
            btnMarkCompleted.removeActionListener(buttonActionListener);
            // Listeners are removed only from the buttons that each feature flag (bag tags,
            // PWBBASIS, route assistant, MatSort, wash room) guards, since those buttons exist
            // only when the flag is set.
            if (hasBagTags) {
                btnBagTagsPickUp.removeActionListener(buttonActionListener);
                btnBagTagsReturn.removeActionListener(buttonActionListener);
            }
            btnGeneratePutUpDoc.removeActionListener(buttonActionListener);
            btnCompletenessCheck.removeActionListener(buttonActionListener);
            btnRouteOptimization.removeActionListener(buttonActionListener);
            btnGenerateDelDocs.removeActionListener(buttonActionListener);
            btnStraightEvenReturnEntry.removeActionListener(buttonActionListener);
            btnStartSettlement.removeActionListener(buttonActionListener);
            btnPrintPutUpDoc.removeActionListener(buttonActionListener);
            btnMerchRequirement.removeActionListener(buttonActionListener);
            btnRouteList.removeActionListener(buttonActionListener);

            btnViewPackingAndDeliveryNotes.removeActionListener(buttonActionListener);
            if (hasPWBBASIS) {
            btnViewClientDeliveryNotes.removeActionListener(buttonActionListener);
            }
            btnSummarySettlement.removeActionListener(buttonActionListener);
            btnReprintMatScanlist.removeActionListener(buttonActionListener);
            btnReprintScanPerRoute.removeActionListener(buttonActionListener);

            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS) {
                btnMarkReadyForTransferToPDA.removeActionListener(buttonActionListener);
            }

            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant) {
                btnRouteFollowUp.removeActionListener(buttonActionListener);
            }

            if (hasMatSortInterface) {
            btnExportMatSortInfo.removeActionListener(buttonActionListener);
            }
            if (hasMatSortInterfacePositek) {
            btnExportMatSortInfoPositek.removeActionListener(buttonActionListener);
            }
            if (hasWashRoom) {
            btnViewSalesNotes.removeActionListener(buttonActionListener);
            btnViewMountingOrders.removeActionListener(buttonActionListener);
            }
            if (dlgMarkReadyForTransferToPDA != null) {
                dlgMarkReadyForTransferToPDA.dispose();
            }
            if (dlgExportMatSortInfo != null) {
                dlgExportMatSortInfo.dispose();
            }

            if (dlgExportMatSortInfoPositek != null) {
                dlgExportMatSortInfoPositek.dispose();
            }

            if (dlgMarkReadyForTransferToMetric != null) {
                dlgMarkReadyForTransferToMetric.dispose();
            }
            
             if (processExportPDSDlg != null) {
                processExportPDSDlg.dispose();
            }

            if (dataEntryDialog != null) {
                dataEntryDialog.actionDestroy();
                dataEntryDialog = null;
            }
        } else {
            return false;
        }
        return true;
    }

}
