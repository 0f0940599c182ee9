package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.ProcessExportPDSForm;
import obvatia.forms.delivery.StraightEvenReturnForm;
import obvatia.forms.garment.MaintainSalesNotesForm;
import obvatia.forms.garment.MountingOrderStatusControlForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionListener;

public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener, ListSelectionListener {

    private transient ABSResourceBundle res;
    private JFrame salesNoteFrame;
    private JFrame mountingOrdersFrame;
    private MaintainSalesNotesForm salesNoteForm;
    private MountingOrderStatusControlForm mountingOrderStatusControlForm;
    private StraightEvenReturnForm straightEvenReturnEntryForm;
    boolean refreshAll = false;
    MyABSButton btnViewSalesNotes;
    MyABSButton btnViewMountingOrders;
    private MarkReadyForTransferToMetricForm dlgMarkReadyForTransferToMetric;
    private ProcessExportPDSForm processExportPDSDlg;

    /**
     * Open MountingOrderStatusForm
     */
    public void actionViewMountingOrders() {
        // Only one mounting orders frame exists at a time; a previous one is disposed and its form
        // destroyed before a new one is built.
        if (mountingOrdersFrame != null) {
            mountingOrdersFrame.dispose();
        }
        if (mountingOrderStatusControlForm != null) {
            mountingOrderStatusControlForm.actionDestroy();
        }

        mountingOrdersFrame = new JFrame(res.getString("titleMaintainMountingOrders")) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    // Run only on WINDOW_CLOSING: the buttons and toolbar disabled on open are
                    // restored here, so a frame closed another way leaves them disabled.
                    setVisible(false);
                    btnViewMountingOrders.setEnabled(true);
                    toolBar.setEnableAllButtons(true);
                    btnChooseSelection.setEnabled(true);
                    dispose();
                    // Reload the route table after the mounting orders frame closes, since that
                    // form may have changed route data.
                    refreshAll();
                }
            }
        };
        // While the frame is open the toolbar and this button stay disabled, so no second frame
        // can be opened from here.
        btnViewMountingOrders.setEnabled(false);
        toolBar.setEnableAllButtons(false);
        mountingOrdersFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel) mountingOrdersFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        mountingOrderStatusControlForm = new MountingOrderStatusControlForm(getAccessLevel(), mountingOrdersFrame);
        dialogOpened();
        contentPane.add(mountingOrderStatusControlForm);
        // Precondition: at least one route is selected; only the first selected route is passed,
        // and an empty selection throws here.
        mountingOrderStatusControlForm.setParamRouteControl((RouteControl) getSelectedRoutes().get(0));
        mountingOrderStatusControlForm.setAccessLevel(getAccessLevel());
        mountingOrdersFrame.pack();
        centerFrame(mountingOrdersFrame);
        mountingOrdersFrame.setVisible(true);
        // Focus goes to the form's table only after the frame is visible, because Swing grants
        // focus only to a component that is showing.
        JABSTablePanel table = mountingOrderStatusControlForm.getTableToExport();
        if (table != null) {
            table.getTable().requestFocus();
        }
    }

    /**
     * open Maintain Sales Notes form
     */
    public void actionViewSalesNotes() {
        // Same single-instance rule as the mounting orders frame: dispose the old frame and
        // destroy its form first.
        if (salesNoteFrame != null) {
            salesNoteFrame.dispose();
        }
        if (salesNoteForm != null) {
            salesNoteForm.actionDestroy();
        }

        salesNoteFrame = new JFrame(res.getString("titleMaintainSalesNotes")) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    // Restores the buttons disabled on open, then reloads the route table after
                    // the sales notes frame closes.
                    setVisible(false);
                    btnViewSalesNotes.setEnabled(true);
                    toolBar.setEnableAllButtons(true);
                    btnChooseSelection.setEnabled(true);
                    dispose();
                    refreshAll();
                }
            }
        };
        btnViewSalesNotes.setEnabled(false);
        toolBar.setEnableAllButtons(false);
        salesNoteFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel) salesNoteFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        salesNoteForm = new MaintainSalesNotesForm(getAccessLevel(), salesNoteFrame);
        dialogOpened();
        contentPane.add(salesNoteForm);
        // Uses only the first selected route; an empty selection throws here.
        salesNoteForm.setParamRouteControl((RouteControl) getSelectedRoutes().get(0));
        salesNoteForm.setAccessLevel(getAccessLevel());
        salesNoteFrame.pack();
        centerFrame(salesNoteFrame);
        salesNoteFrame.setVisible(true);
    }

    /**
     * Centers the frame on screen, treating the frame as no larger than the screen so the top-left
     * corner never goes negative.
     */
    private void centerFrame(Frame f) {
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = f.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }

        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        // Example: screen 1920x1080 and frame 800x600 give location (560, 240).
        f.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    /*
     * Checks if the user has picked any rows with summary settlement status
     */
    public boolean areRowsSelectedForSummarySettlement(ArrayList selectedRows) {
        for (Iterator it = selectedRows.iterator(); it.hasNext();) {
            RouteControl rc = (RouteControl) it.next();
            if (rc.getSettlementstatus() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Settlement Sheet Summary
     */
    public void actionSummarySettlement() {
        try {
            String path = "";
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            Language language = null;
            // Report language is the user's language when it has translated descriptions,
            // otherwise the plant language of the current business unit. It is then reloaded from
            // the server by ID.
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportEngineNew ren = new ReportEngineNew("SummaryOfSettlementSheets.rpt");

            //create a report parameter for every selected route
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            boolean atLeastOne = false;
            // Only routes with settlement status 3 get a report parameter; others are skipped.
            for (Iterator it = getSelectedRoutes().iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                if (rc.getSettlementstatus() == 3) {
                    rp = new ReportParam(rc.getID());
                    parameters.add(rp);
                    atLeastOne = true;
                }
            }

            // pass the run ID of the stored parameters to the report
            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                PrintingEngineManager.getInstance().printPreview(ren);
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    /**
     * Asks for confirmation first; any answer other than Yes, including closing the dialog, leaves
     * the notes unchanged.
     */
    private void actionSetAllDeiveryNotesToSigned(boolean signed) {
        if (JOptionPane.showConfirmDialog(this, res.getString("msgAllDNConnectedWillBeSetTo")
                + " " + (signed ? res.getString("msgSigned") : res.getString("msgNotSigned"))
                + res.getString("msgAreYouSure"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // Acts only on the first selected route, even when several are selected.
            RouteControl rc = (RouteControl) getSelectedRoutes().get(0);
            ProxyAppServer.getInstance().getDeliveryMgr().setPackingNotesForRouteToSigned(rc.getID(), signed);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Reprint mat scan list
     */
    public void actionReprintMatScanlist() {
        try {
            String path = "";
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportEngineNew ren = new ReportEngineNew("MatsScan.rpt");

            //create a report parameter for every selected route
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            boolean atLeastOne = false;
            // Every selected route gets a parameter here, with no status filter, so atLeastOne is
            // false only when the selection is empty.
            ArrayList routes = getSelectedRoutes();
            for (Iterator it = routes.iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                rp = new ReportParam(rc.getID());
                parameters.add(rp);
                atLeastOne = true;
            }

            // pass the run ID of the stored parameters to the report
            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                PrintingEngineManager.getInstance().printPreview(ren);
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    /**
     * Opens a preview of the outscan completeness report for all selected routes, using the same
     * language choice and parameter storage as the other reprints.
     */
    public void actionReprintScanPerRoute() {
        try {
            String path = "";
            path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
            Language language = null;
            if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
                language = ABSSettings.getCurrentLanguage();
            } else {
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
            }
            language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
            ReportEngineNew ren = new ReportEngineNew("OutscanPerRouteCompletness.rpt");

            //create a report parameter for every selected route
            ArrayList parameters = new ArrayList();
            ReportParam rp = null;
            boolean atLeastOne = false;
            ArrayList routes = getSelectedRoutes();
            for (Iterator it = routes.iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                rp = new ReportParam(rc.getID());
                parameters.add(rp);
                atLeastOne = true;
            }


            // pass the run ID of the stored parameters to the report
            if (atLeastOne) {
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
                ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
                PrintingEngineManager.getInstance().printPreview(ren);
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
        }
    }

    /**
     * Mark Routes ready for Metric synchronisation
     */
    private void actionMarkReadyForTransferToMetric() {
        // Does nothing on a null or empty selection. Any earlier dialog is disposed so only one is
        // open.
        ArrayList selectedRoutes = this.getSelectedRoutes();
        if (selectedRoutes == null || selectedRoutes.size() == 0) {
            return;
        }
        try {
            if (dlgMarkReadyForTransferToMetric != null) {
                dlgMarkReadyForTransferToMetric.dispose();
            }
            dlgMarkReadyForTransferToMetric = new MarkReadyForTransferToMetricForm(this.getParentFrame(), this, selectedRoutes, this);
            dlgMarkReadyForTransferToMetric.setVisible(true);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Export data for PDA
     */
    public void actionExportToPDA() {
        ArrayList rcList = getSelectedRoutes();
        if (rcList == null || rcList.size() == 0) {
            return;
        }
        // All selected routes must pass isAnyRouteInvalid; if any fails, an error is shown and no
        // export dialog opens.
        if (isAnyRouteInvalid(rcList)) {
            JOptionPane.showMessageDialog(this, res.getString("msgAllRoutes1") + "\n" + res.getString("msgAllRoutes2"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // Only one export dialog is kept; an earlier one is disposed before a new one is
            // created.
            if (processExportPDSDlg != null) {
                processExportPDSDlg.dispose();
            }
            processExportPDSDlg = new ProcessExportPDSForm(this.getParentFrame(), rcList, this);
            processExportPDSDlg.setVisible(true);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    public void actionsAfterShowColumns() {
        refreshAll();
    }

    public boolean isNoRemoteDataContainer() {
        return true;
    }

    /**
     * Dialog for a stop. Its option tells the caller the result: 0 means visit the stop, 1 means
     * the stop was sent to cancelOrDeleteStop with true, and 2 means it was sent with false.
     */
    class J3ButtonDialog extends ABSSelectionDialog {

        private JABSButton btnVisitStop;
        private JLabel lblMessage;
        private JABSCheckBox cbApply;
        private Stop stop;
        private boolean isSelected;
        private int option;
        ABSResourceBundle res1;

        public J3ButtonDialog(Frame f) {
            super(f, false, true, "", false);

        }

        /**
         * The OK button is labelled as cancel in initializeMainPanel. Option 1 is set even if the
         * server call fails, because the exception is only handled.
         */
        public boolean actionOk() {
            try {
                ArrayList list = new ArrayList();
                list.add(stop);
                ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(list, true);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            setOption(1);
            setVisible(false);
            return true;
        }

        /**
         * Tied to the button labelled remove. Sets option 2 even when the server call fails.
         */
        public void myActionCancelStop() {
            try {
                ArrayList list = new ArrayList();
                list.add(stop);
                ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(list, false);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            setOption(2);
            setVisible(false);
        }

        private void actionApplySelected() {
            isSelected = cbApply.isSelected();
        }

        private void actionVisitStop() {
            setOption(0);
            setVisible(false);
        }

        /**
         * The message label is added to the panel only the first time, while the title is still
         * empty, so calling this again updates the text without adding the label twice.
         */
        public void setStop(Stop stop) {
            this.stop = stop;
            lblMessage.setText(RouteStatusControlTable.this.res.getString("wrgStop")
                    + " " + stop.getStopNumber() + " "
                    + RouteStatusControlTable.this.res.getString("wrgForCustomer")
                    + " " + stop.getCustomer().getNumber() + " "
                    + RouteStatusControlTable.this.res.getString("wrgMessage"));

            if (this.getTitle().isEmpty()) {
                this.setTitle(res1.getString("titleBringStopWithoutDelivery"));
                mainPanel.addFilledComponent(lblMessage, 1, 1, 1, 1, 2);
            }
        }

        public void initializeMainPanel() {
            // res1 must be loaded here, before setStop runs, because setStop reads it for the
            // title.
            res1 = ABSResourceBundle.getBundle("RouteStatusControl_Res");
            lblMessage = new JLabel();
            lblMessage.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Warning.gif"));
            lblMessage.setFont(lblMessage.getFont().deriveFont(Font.BOLD));

            cbApply = new JABSCheckBox();
            cbApply = new JABSCheckBox(RouteStatusControlTable.this.res.getString("txtApplayToAll"));
            cbApply.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionApplySelected();
                }
            });

            btnOk.setText(res1.getString("btnCancel"));
            btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
            btnOk.setToolTipText(res1.getString("btnCancel"));

            btnCancel.setText(res1.getString("btnRemove"));
            btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));
            btnCancel.setToolTipText(res1.getString("btnRemove"));
            btnCancel.setPreferredSize(new Dimension(130, 35));
            btnCancel.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    myActionCancelStop();
                }
            });

            btnVisitStop = new JABSButton(false);
            btnVisitStop.setText(res1.getString("btnVisitStop"));

            btnVisitStop.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
            // Index 0 puts the visit button before the dialog's own buttons.
            this.getButtonPanel().add(btnVisitStop, 0);
            btnVisitStop.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    actionVisitStop();
                }
            });

            // idx is incremented before use, so the checkbox goes at grid index 2, leaving index 1
            // for the message label that setStop adds.
            int idx = 1;
            mainPanel = new ABSGridBagPanel();
            idx++;
            mainPanel.addFilledComponent(cbApply, idx++, 1, 1, 1, 1);
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setOption(int option) {
            this.option = option;
        }

        public int getOption() {
            return option;
        }
    }

    /**
     * A button that mirrors its enabled state onto a linked popup menu item, so disabling the
     * button also disables its menu entry.
     */
    private class MyABSButton extends JABSButton {

        JMenuItem menuItem;

        public MyABSButton() {
        }

        public void setMenuItem(JMenuItem mi) {
            menuItem = mi;
        }

        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            if (menuItem != null) {
                menuItem.setEnabled(b);
            }
        }

    }

    private class SpecialPopupButton extends JButton {

        private JPopupMenu popupMenu = new JPopupMenu();
        int nrButtons = 0;

        public SpecialPopupButton(String text) {
            this.setForeground(Color.white);
            this.setBackground(ABSStyleProperties.getFaddingBaseColor());
            this.setOpaque(true);
            this.setBorderPainted(false);
            this.setContentAreaFilled(false);
            this.setBorder(null);
            this.setFocusable(false);
            this.setFocusTraversalKeysEnabled(false);
            this.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/chooseselection.gif"));
            this.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The popup opens above and to the left of the button. Its height is about 21
                    // pixels per item; for example, 4 items give a y offset of -84.
                    popupMenu.show((JButton) e.getSource(), -120, -(nrButtons * 21));
                }

            });
        }

        private void addPopupMenuButton(MyABSButton button) {
            popupMenu.getSubElements();
            JMenuItem item = new JMenuItem();
            item.setText(button.getText());
            final JButton btn = (JButton) button;
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The menu item clicks the real button, so its listeners and enabled state
                    // decide what happens.
                    btn.doClick();
                }
            });
            button.setMenuItem(item);
            popupMenu.add(item);
            nrButtons++;
        }
    }

    public class RouteStopsDialog extends JDataEntryDialog {

        /**
         * The constructor both builds and shows the dialog; it is sized 700x580 and centered
         * before it becomes visible.
         */
        public RouteStopsDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel, false);
            setTitleForm(RouteStatusControlTable.this.res.getString("titleMaintainStops"));
            setSize(new Dimension(700, 580));
            centerDialog();
            setVisible(true);
        }

        @Override
        protected JABSPresentationObject createPresentationObject() {
            return new JRouteStops();
        }
    }
}
