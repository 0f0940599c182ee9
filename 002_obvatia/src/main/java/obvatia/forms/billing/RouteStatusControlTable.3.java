package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.ExternalRouteOptimizingForm;
import obvatia.forms.delivery.JBagTagStatusControl;
import obvatia.forms.delivery.StraightEvenReturnForm;
import obvatia.forms.scan.CompletnessCheckDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionListener;

public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener, ListSelectionListener {
    private transient ABSResourceBundle res;

    /**
     * Completeness check button
     */
    MyABSButton btnCompletenessCheck = null;

    /** Route Optimization button */
    MyABSButton btnRouteOptimization = null;

    /** Delivery documents generate button */
    MyABSButton btnGenerateDelDocs = null;

    /** JFrame for new straight even return entry */
    private JFrame straightEvenReturnEntryFrame = null;

    /** panel for new straight even return entry */
    private StraightEvenReturnForm straightEvenReturnEntryForm = null;

    ArrayList selectedRoutes = null;

    /**
     * Generation progress indicator dialog
     */
    private JGenerationProgress progressDlg = null;

    private CompletnessCheckDialog completnessCheckDialog;

    private GenerateRCInvoicesForm dlgGenerateRCInvoices;
    private GeneratePutUpDocumentsForm dlgGeneratePutUpDocuments;

    /**
     * Route assistant frame
     */
    JFrame frameRouteAssistant = null;

    /**
     * Route assistant form
     */
    RouteAssistantForm rsa = null;

    boolean settingScanByRoute = false;
    boolean hasExtRouteOptimizing = false;

    private int deleteNotVisitedStops;
    private int settingDeliveryScanOnRoutePrint;
    private int settingActionForBringStops;

    /**
     * The frame is sized 700 by 580, shrunk to the screen if larger, and centred; it is shown only
     * when exactly one row is selected.
     */
    private void openBagTagStatusControl(int routeFor) {
        JFrame frame = new JFrame(res.getString("BagTagStatusControl"));
        frame.setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setSize(new Dimension(700, 580));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);


        frame.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent evt) {
                dialogClosed();
            }
            public void windowOpened(WindowEvent e) {
                dialogOpened();
            }
        });

        ArrayList selectedRows = getSelectedRows();
        if (selectedRows != null && selectedRows.size() == 1) {
            RouteControl routeControl = (RouteControl) selectedRows.get(0);

            JBagTagStatusControl bagTagPresentation = new JBagTagStatusControl(true, routeControl.getRoute(),
                    routeControl.getDrivingDate(), null, routeFor);
            frame.setContentPane(bagTagPresentation);
            bagTagPresentation.externalTriggeredPopulate();

            frame.setVisible(true);
        }
    }

    /**
     * Get selected routes
     */
    public ArrayList getSelectedRoutes() {
        // If the server call fails the error is only logged and an empty list is returned, so
        // callers get no rows rather than an exception.
        ArrayList selRoutes = new ArrayList();

        int[] selected = table.getSelectedRows();
        ArrayList rcList = new ArrayList();
        for (int i = 0; i < selected.length; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(
                        table.convertViewRowToModelRow(selected[i]));

            rcList.add(Long.valueOf(rc.getID()));
        }

        try {
            selRoutes = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(rcList);
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        return selRoutes;
    }

    /**
     * Read selected routes id
     */
    public void getSelectedRoutesID() {
        if (selectedRoutes == null)
            selectedRoutes = new ArrayList();

        selectedRoutes.clear();
        int[] selected = table.getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(
                        table.convertViewRowToModelRow(selected[i]));

            selectedRoutes.add(Long.valueOf(rc.getID()));
        }
    }

    /**
     * Set selection for selected routes id
     */
    public void reselectRoutes() {
        // Clears only row 0 before reselecting; other previously selected rows keep their
        // selection and the selected IDs are added on top.
        table.removeRowSelectionInterval(0, 0);
        int rows = tableModel.getRowCount();
        for (int i=0; i<rows; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(i);
            // selectedRoutes holds Long values filled by getSelectedRoutesID, and rc.getID() is
            // autoboxed here for contains; this is only a match if getID returns long, since an
            // Integer never equals a Long.
            if (selectedRoutes != null && selectedRoutes.contains(rc.getID())) {
                table.addRowSelectionInterval(table.convertModelRowToViewRow(i), table.convertModelRowToViewRow(i));
            }
        }
        table.repaint();
    }

    public void actionGeneratePutUpDoc() {
        try {
            if (dlgGeneratePutUpDocuments != null)
                dlgGeneratePutUpDocuments.dispose();

            dlgGeneratePutUpDocuments =
                new GeneratePutUpDocumentsForm(getParentFrame(),
                                              getSelectedRoutes(),
                                              this) {
                public void onFormReady() {
                    /* Modal dialog so we need to unregistrate refreshing mechanism */
                    if (!ABSSettings.getPropertyBoolean("fixEndlessLoop", false))
                        ((RouteStatusControlEntry)RouteStatusControlTable.this.getFormEntry()
                        ).getApplicationFrame().dispose();
                }
            };
            dlgGeneratePutUpDocuments.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public void actionCompletenessCheck() {
        try {
            RouteControl rc = (RouteControl)getSelectedRoutes().get(0);

            ABSSettings.setDeliveryNoteFont();

            if(completnessCheckDialog != null)
            	completnessCheckDialog.dispose();

            completnessCheckDialog = new CompletnessCheckDialog(MainFrame.getInstance(), "RouteStatusControl", null, null, rc.getRoute(), false, false, true, rc.getOriginalDrivingDate(), false, false, null, 0, ABSSettings.getCurrentBusinessUnit().getID(), -1L, -1L, -1L, true, 3) {
                public void onFormReady() {
                    dialogClosed();
                    btnCompletenessCheck.setEnabled(true);
                    setEnableTable(true);
                }
            };
            // The button and table stay disabled until onFormReady runs, so only one completeness
            // check can be open at a time.
            dialogOpened();
            btnCompletenessCheck.setEnabled(false);
            setEnableTable(false);

        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCompleteness"));
        }
    }

    /**
     * Unlike getSelectedRoutes, this skips null rows and negative IDs and makes no server call
     * when nothing remains, returning an empty list in that case or when the call fails.
     */
    private ArrayList getSelectedRows() {
        ArrayList selectedRows = new ArrayList();

        int[] selected = table.getSelectedRows();
        ArrayList rcList = new ArrayList();
        for (int i = 0; i < selected.length; i++) {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(
                        table.convertViewRowToModelRow(selected[i]));
            if (rc != null && rc.getID() >= 0)
                rcList.add(Long.valueOf(rc.getID()));
        }

        if (rcList != null && rcList.size() > 0) {
            try {
                selectedRows = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(rcList);
            } catch(Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }
        }

        return selectedRows;
    }

    /**
     * Returns the driving date shared by all selected rows, or null when the rows have different
     * dates or nothing is selected; for example two rows dated on the same day give that day, and
     * rows on two different days give null.
     */
    private Date getDrivingDate() {
        Date drivingDate = null;
        ArrayList selectedRows = getSelectedRows();
        Iterator it = selectedRows.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();
            if (drivingDate == null)
                drivingDate = rc.getDrivingDate();
            else {
                if (drivingDate.compareTo(rc.getDrivingDate()) != 0) {
                    return null;
                }
            }
        }

        return drivingDate;
    }

    private ExternalRouteOptimizingForm externalRouteOptimizingDlg;
    public void actionRouteOptimization() {
        try {
            // get(0) throws when nothing is selected, which is caught below and reported in a
            // dialog.
            RouteControl rc = (RouteControl)getSelectedRoutes().get(0);

            if(externalRouteOptimizingDlg != null)
            	externalRouteOptimizingDlg.dispose();

            externalRouteOptimizingDlg = new ExternalRouteOptimizingForm(MainFrame.getInstance()) {
                public void onFormReady() {
                    dialogClosed();
                    btnRouteOptimization.setEnabled(true);
                    setEnableTable(true);
                }
            };

            // A route ID is passed only for a single selected route; -1 means several routes,
            // limited only by the driving date.
            long paramRouteId = -1;
            if (getSelectedRoutes() != null && getSelectedRoutes().size() == 1)
                paramRouteId = rc.getRoute().getID();

            externalRouteOptimizingDlg.setParameters(
                getDrivingDate(),
                paramRouteId
            );

            dialogOpened();
            btnRouteOptimization.setEnabled(false);
            setEnableTable(false);

        } catch(Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCompleteness"));
        }
    }

    public void actionGenerateDelDocs() {
        ArrayList routeList = getSelectedRoutes();
        Iterator itRoute = routeList.iterator();
        boolean showMsg = false;
        while (itRoute.hasNext()) {
            RouteControl rc = (RouteControl)itRoute.next();
            // The confirmation is asked at most once per action, on the first route with
            // optimizing status 1; a No aborts the whole action.
            if (!showMsg && hasExtRouteOptimizing && rc.getOptimizingStatus() == 1) {
                int val = JOptionPane.showConfirmDialog(this,
                        res.getString("lblValidStatusOpt"),
                        res.getString("Question"),
                        JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION != val) {
                    return;
                }
                showMsg = true;
            }
        }

        try {
            if (dlgGenerateRCInvoices != null)
                dlgGenerateRCInvoices.dispose();

            dlgGenerateRCInvoices =
                new GenerateRCInvoicesForm(getParentFrame(),
                                              getSelectedRoutes(),
                                              this);
            dlgGenerateRCInvoices.setVisible(true);

            // The button's label decides the mode: when it reads the reprint text the dialog is
            // switched to print only.
            if (btnGenerateDelDocs.getText().equals(res.getString("btnReprintDelDocs_Text"))) {
                dlgGenerateRCInvoices.setPrintOnlyMode();
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    private MarkReadyForTransferToPDAForm dlgMarkReadyForTransferToPDA;
    public void actionMarkReadyForTransferToPDA() {
        ArrayList rcList = getSelectedRoutes();
        Iterator itList = rcList.iterator();
        boolean showMsg = false;
        while (itList.hasNext()) {
            RouteControl rc = (RouteControl)itList.next();
            if (!showMsg && hasExtRouteOptimizing && rc.getOptimizingStatus() == 1) {
                int val = JOptionPane.showConfirmDialog(this,
                        res.getString("lblValidStatusOpt"),
                        res.getString("Question"),
                        JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION != val) {
                    return;
                }
                showMsg = true;
            }
        }

        try {
            if (dlgMarkReadyForTransferToPDA != null)
                dlgMarkReadyForTransferToPDA.dispose();

            dlgMarkReadyForTransferToPDA =
                new MarkReadyForTransferToPDAForm(getParentFrame(),
                                              this,
                                              getSelectedRoutes(),
                                              this);
            dlgMarkReadyForTransferToPDA.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    private ExportMatSortInfoForm dlgExportMatSortInfo;
    public void actionExportMatSortInfo() {
        ArrayList rcList = getSelectedRoutes();
        rcList.iterator();

        try {
            if (dlgExportMatSortInfo != null)
                dlgExportMatSortInfo.dispose();

            dlgExportMatSortInfo =
                new ExportMatSortInfoForm(getParentFrame(),
                                              this,
                                              getSelectedRoutes(),
                                              this);
            dlgExportMatSortInfo.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    private ExportMatSortInfoPositekForm dlgExportMatSortInfoPositek;
    public void actionExportMatSortInfoPositek() {
        ArrayList rcList = getSelectedRoutes();
        rcList.iterator();

        try {
            if (dlgExportMatSortInfoPositek != null)
                dlgExportMatSortInfoPositek.dispose();

            dlgExportMatSortInfoPositek =
                new ExportMatSortInfoPositekForm(getParentFrame(),
                                              this,
                                              getSelectedRoutes(),
                                              this);
            dlgExportMatSortInfoPositek.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Open straight even return entry form
     */
    public void actionStraightEvenReturnEntry() {
        // An open entry form is destroyed and its frame disposed before a new one is made, so only
        // one exists at a time.
        if (straightEvenReturnEntryForm != null) {
            straightEvenReturnEntryForm.actionDestroy();
            straightEvenReturnEntryForm.setVisible(false);
            straightEvenReturnEntryForm = null;
            straightEvenReturnEntryFrame.dispose();
        }

        straightEvenReturnEntryFrame = new JFrame(res.getString("titleStraightEvenReturnEntry")) {
            // dialogClosed runs on every dispose, also when the frame is replaced by a new call
            // above, keeping it paired with the dialogOpened below.
            public void dispose() {
                dialogClosed();
                super.dispose();
            }
        };

        setEnableControlsForStraightEvenReturn(false);
        straightEvenReturnEntryFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)straightEvenReturnEntryFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        straightEvenReturnEntryForm = new StraightEvenReturnForm(this, getAccessLevel(), straightEvenReturnEntryFrame);
        straightEvenReturnEntryForm.setIndependentForm(false);
        straightEvenReturnEntryForm.fillRouteControls(getSelectedRoutes());
        dialogOpened();
        contentPane.add(straightEvenReturnEntryForm);
        straightEvenReturnEntryFrame.pack();

        straightEvenReturnEntryFrame.setLocationRelativeTo(getParentFrame());

        straightEvenReturnEntryFrame.setVisible(true);
    }

    private ReportRouteFollowUpForm dlgReportRouteFollowUp;
    public void actionRouteFollowUp() {
        ArrayList rcList = getSelectedRoutes();
        Iterator itList = rcList.iterator();
        ArrayList routeControlList = new ArrayList();
        while (itList.hasNext()) {
            RouteControl rc = (RouteControl)itList.next();
            // Only route controls with pocket PC status 2 go into the follow-up report; others are
            // silently left out.
            if (rc.getPocketPCStatus() == 2) {
                routeControlList.add(rc);
            }
        }

        try {
            if(dlgReportRouteFollowUp != null)
            	dlgReportRouteFollowUp.dispose();

            dlgReportRouteFollowUp = new ReportRouteFollowUpForm(getParentFrame(), routeControlList);

            dlgReportRouteFollowUp.setVisible(true);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Launches route assistant dialog
     */
    public void actionRouteAssistant() {
        // With no selection getSelectedRow returns -1, which is passed to
        // convertViewRowToModelRow; the assistant is still opened, only without preselecting a
        // driver.
        int row = table.convertViewRowToModelRow(table.getSelectedRow());
        RouteControl rc = null;
        if (row != -1) {
            rc = (RouteControl)tableModel.getObjectAt(row);

            // The second operand of the OR can only be true when the first already is, so the test
            // reduces to whether a driver is set; without one the assistant is not opened.
            if ((rc.getDTODriver() != null || (rc.getDTODriver() != null && rc.getDTODriver().getID() > 0)) == false) {
                JOptionPane.showMessageDialog(this, res.getString("msgOpenRouteAssistant"));
                return;
            }
        }

        // read-only access level
        if (getAccessLevel() == 1)
            return;
        // The assistant frame is created once and reused on later calls; only its selected
        // employee changes.
        if (frameRouteAssistant == null) {
            frameRouteAssistant = new JFrame();
            frameRouteAssistant.setSize(730, 300);
            rsa = new RouteAssistantForm(frameRouteAssistant);
            frameRouteAssistant.setTitle(rsa.getTitle());
            rsa.setAccessLevel(getAccessLevel());
            frameRouteAssistant.setContentPane(rsa);
            frameRouteAssistant.setIconImage(getParentFrame().getIconImage());
            frameRouteAssistant.setLocationRelativeTo(this);
        }

        if (row != -1) {
            // The employee is cleared and the tables refreshed before the driver is selected, so
            // the selection is applied again even when the same driver was selected last time.
            rsa.selectEmployee(null);
            rsa.refreshTables();
            rsa.selectEmployee(rc.getDriver());
            rsa.refreshTables();
        }

        frameRouteAssistant.setVisible(true);
    }

    public void actionRouteList() {
        ArrayList routeControlsToBePrinted = new ArrayList();

        ArrayList routeControls = getSelectedRoutes();
        String listOfRoutes = "";

        Iterator it = routeControls.iterator();
        boolean showMessage = false;
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();

            if (!showMessage && hasExtRouteOptimizing && rc.getOptimizingStatus() == 1) {
                int val = JOptionPane.showConfirmDialog(this,
                        res.getString("lblValidStatusOpt"),
                        res.getString("Question"),
                        JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION != val) {
                    return;
                }
                showMessage = true;
            }
        }

        // Each route is checked for stops numbered 0; the user may print it anyway, otherwise it
        // is listed in the summary shown at the end and left out.
        it = routeControls.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
            try {
                ArrayList stops = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, Stop.class);

                Iterator it2 = stops.iterator();
                int nrStopsZero = 0;
                while (it2.hasNext()) {
                    Stop stop = (Stop)it2.next();
                    if (stop.getStopNumber() == 0)
                        nrStopsZero++;
                }
                if (nrStopsZero > 0) {
                    int ret = JOptionPane.showConfirmDialog(this, res.getString("msgStopsWithZero") + " " + nrStopsZero + " " + res.getString("msgStopsWithZero2") , res.getString("Question"), JOptionPane.YES_NO_OPTION);
                    if (ret == JOptionPane.YES_OPTION)
                        routeControlsToBePrinted.add(rc);
                    else
                        listOfRoutes = listOfRoutes.concat(res.getString("msgRouteNumber") + " " + rc.getRoute().getRouteNumber() + " " + res.getString("msgContains") + " " + nrStopsZero + " " + res.getString("NotCreated") + "\n");
                    /* skip the next part for this route */
                    continue;
                }
                routeControlsToBePrinted.add(rc);
            } catch(Exception e) {
                // A failure reading stops ends the whole action, so nothing is printed even for
                // routes already checked.
                ExceptionHandler.handle(e);
                return;
            }
        }

        it = routeControlsToBePrinted.iterator();

        // If stops not visited should be deleted do that
        if (deleteNotVisitedStops != 0) {
            ArrayList allStops = new ArrayList();
            try {
                while (it.hasNext()) {
                    RouteControl rc = (RouteControl)it.next();

                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
                    sc.addCondition("routeStopType", 2, Integer.valueOf(1), 9);
                    ArrayList stops = ProxyAppServer.getInstance().getBillingMgr().getAllStops(sc, true, rc.getID(), false);
                    allStops.addAll(stops);
                }
                if (allStops.size() > 0) {
                    if (deleteNotVisitedStops == 2) {
                        int ret = JOptionPane.showConfirmDialog(this, res.getString("msgStopsNotVisited"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
                        if (ret == JOptionPane.YES_OPTION) {
                            ThreadRemoveNotVisitedStops thread = new ThreadRemoveNotVisitedStops(allStops);
                            thread.start();
                            thread.join();
                        }
                    } else if (deleteNotVisitedStops == 1 || deleteNotVisitedStops == 3) {
                        ThreadRemoveNotVisitedStops thread = new ThreadRemoveNotVisitedStops(allStops);
                        thread.start();
                        thread.join();
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return;
            }
        }

        try {
            // Setting value 3 lets the user choose per stop in a dialog; other non-zero values are
            // handled by the server call alone.
            if (settingActionForBringStops != 0) {
                ArrayList stopList = ProxyAppServer.getInstance().getBillingMgr().cancelBringStopNoDelivery(routeControlsToBePrinted, res.getString("wrgStop"), res.getString("wrgForCustomer"), res.getString("wrgMessage"), settingActionForBringStops);
                if (settingActionForBringStops == 3 && stopList != null && stopList.size() > 0) {
                    // The loop iterates a clone because stopList itself is modified inside it;
                    // removing from the list being iterated would throw
                    // ConcurrentModificationException.
                    ArrayList temp = (ArrayList)stopList.clone();
                    it = temp.iterator();
                    J3ButtonDialog dlg = null;
                    // The loop always runs at least once while dlg is null, so the first stop is
                    // shown even though hasNext is not checked; after that it stops as soon as the
                    // user selects an option in the dialog or the stops run out.
                    while ((it.hasNext() && dlg!=null && !dlg.isSelected()) || dlg == null) {
                        Stop stop = (Stop)it.next();
                        if (dlg == null)
                            dlg = new J3ButtonDialog(this.getParentFrame());
                        dlg.setSize(600,180);
                        dlg.setStop(stop);
                        dlg.setVisible(true);
                        // Each stop shown is removed, so stopList afterwards holds only the stops
                        // not yet shown; the chosen option is then applied to those in one call.
                        stopList.remove(stop);
                    }
                    // An option of 0 leaves the remaining stops untouched; an option of 1 passes
                    // true to cancelOrDeleteStop, any other non-zero option passes false.
                    if (stopList.size() > 0 && dlg.getOption() != 0)
                        ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(stopList, dlg.getOption() == 1);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        // Printing starts here
        it = routeControlsToBePrinted.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();
            // The printed flag is saved for each route before printing; a failed update is
            // reported but does not stop the rest.
            rc.setRouteListPrinted(true);

            try {
                ProxyAppServer.getInstance().getBillingMgr().updateRouteControl(rc);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }

        doPrintRouteList(routeControlsToBePrinted);
        linkStraigthEvenReturnRecords(routeControlsToBePrinted);

        // Printing finished here

        if (settingScanByRoute && settingDeliveryScanOnRoutePrint == 0) {
            try {
                ProxyAppServer.getInstance().getDeliveryMgr().relinkOutStandingDelScansForAllRoutes(routeControlsToBePrinted);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }

        ArrayList routeControlsWithPrintSoil = new ArrayList();
        it = routeControlsToBePrinted.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl)it.next();

            if (rc.getRoute().isPrintSoilTicket())
                routeControlsWithPrintSoil.add(rc);
        }

        // Routes skipped for stops numbered 0 are reported in a progress dialog used only as a
        // message window.
        if (listOfRoutes != null && listOfRoutes.length() > 0) {
            progressDlg = new JGenerationProgress(res.getString("msgProcessingOfRoutes"), false, false, false);
            progressDlg.setSize(600, 250);
            progressDlg.startProcess();
            progressDlg.setMessage("\n");
            progressDlg.setMessage(res.getString("msgProcessingOfRoutes"));
            progressDlg.setMessage("------------------------------------------------");
            progressDlg.setMessage(listOfRoutes);
            progressDlg.endProcess();
            progressDlg.setVisible(true);
            progressDlg.setAlwaysOnTop(true);
        }

        if (routeControlsWithPrintSoil != null && routeControlsWithPrintSoil.size() > 0) {
            try {
                // Soil tickets are created on a thread that is not joined, so this method returns
                // before they are done.
                CreateSoilTicketThread thread = new CreateSoilTicketThread(routeControlsWithPrintSoil);
                thread.start();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

}
