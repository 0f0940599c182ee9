/*
 * Swing form for finishing a bulk delivery: the user picks a customer flagged for bulk delivery,
 * then one of that customer's bulk packing notes, and the bin delivery notes under it fill a
 * table. Picking the customer fills the note combo box. Picking a note fills the table, sets the
 * processed and consignment flags, and enables the toolbar. The complete-delivery action reads
 * those flags to either process the note on the application server and print its consignment note,
 * or only reprint it. Any change to the table model recounts the bins and their net weight. A
 * non-modal totals dialog is kept in a field and must agree to close before the form's child
 * dialogs may close.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSScrollableToolBar;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The form keeps no editable object of its own; its state is the selected customer and bulk note
 * plus two flags derived from the note, and every action reads them from the fields below.
 */
public class JBulkDeliveryNote extends JABSPresentationObject {
    ABSResourceBundle res;

    JABSScrollableToolBar myToolbar;
    JABSButton btnCompleteDelivery;
    JABSButton btnShowTotals;

    JLabel lblCustomer;
    JABSCustomerSearchField srfCustomer;
    JLabel lblBulkNote;
    PackingNoteComboBox cmbPackingNote;
    JABSRedisplayDate txtDeliveryDate;
    JLabel lblStatus;
    JABSRedisplayField txtStatus;
    BinDeliveryNotesTable binNotesTable;
    JLabel lblNumberOfBins;
    JABSRedisplayField txtNumberOfBins;

    JLabel lblTotalNetWeight;
    JABSRedisplayField txtTotalNetWeight;

    // need for processing
    BulkDeliveryOverviewDialog overviewDialog;
    /**
     * Set by actionCustomerSelected and read later for the consignment-note level and for loading
     * the customer's language when printing; null while no customer is chosen.
     */
    Customer customer;
    /**
     * The packing note currently chosen in the combo box; the toolbar buttons are only enabled
     * while it is non-null, so the action methods assume it is set.
     */
    PackingNote bulkNote;
    /**
     * Decimal places for the total net weight; keeps 2 if the server setting cannot be read.
     */
    int noOfDecimals = 2;
    /**
     * True when the selected bulk note's status code is "30"; switches the complete-delivery
     * button between processing and reprinting.
     */
    boolean isProcessed;
    /**
     * True when the selected customer's consignment-note level is above zero; tells the server
     * whether to create a consignment note while processing.
     */
    boolean printConsignmentNote;

    /**
     * Constructor
     */
    public JBulkDeliveryNote() {
        // The buttons are only created in initialize, so this body assumes that method has already
        // run when it is reached.
        try {
            noOfDecimals = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT");
        } catch (Exception ex) {
            // A failed read is reported but the form still opens, using the default decimal count.
            ExceptionHandler.handle(ex);
        }
        // initially disable some pieces of the screen
        btnCompleteDelivery.setEnabled(false);
        btnShowTotals.setEnabled(false);

    }

    //**************************************************************************
    // InitializedBL
    //**************************************************************************


    public void closeComports() {
        // The bin table owns the serial ports; this form only passes open and close requests on to
        // it.
        binNotesTable.closeComports();
    }

    public void openComports() throws Exception {
        binNotesTable.openComports();
    }

    //**************************************************************************
    //Mediator
    //**************************************************************************
    protected void mapObjectToScreen(PersistentObject po) {
    }

    /**
     * Left empty because the screen is filled from the combo-box selections, not from a persistent
     * object.
     */
    protected void mapScreenToObject(PersistentObject po) {
    }

    //**************************************************************************
    // initialize, jbInit
    //**************************************************************************
    protected void initialize() {
        // All labels, button texts and messages on this form come from this bundle, so it must be
        // loaded before any component below is built.
        res = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");

        btnCompleteDelivery = new JABSButton(true);
        btnCompleteDelivery.setText(res.getString("btnCompleteDelivery_Text"));
        btnCompleteDelivery.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/PrintHot.gif"));
        btnCompleteDelivery.setTABTraverseable(false);
        btnCompleteDelivery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionCompleteDelivery();
            }
        });

        btnShowTotals = new JABSButton(true);
        btnShowTotals.setText(res.getString("btnShowTotals_Text"));
        btnShowTotals.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/details.gif"));
        btnShowTotals.setTABTraverseable(false);
        btnShowTotals.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionShowTotals();
            }
        });

        ArrayList buttons = new ArrayList();
        buttons.add(btnCompleteDelivery);
        buttons.add(btnShowTotals);
        myToolbar = new JABSScrollableToolBar(buttons);

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        srfCustomer = new JABSCustomerSearchField();
        // Limits the customer search further; the extra criteria below add the bulk-delivery flag
        // condition on top of this filter.
        srfCustomer.setFilterForProcessedOrDefaultBU(true);
        srfCustomer.setPreferredSize(new Dimension(420, 19));
        // we need only customers flagged for bulk delivery
        SelectionCriteria sc = new SelectionCriteria();
        // Only customers whose bulkdelivery column matches "Y" can be found.
        sc.addCondition("bulkdelivery", 1, "Y", 9);
        srfCustomer.setAdditionalSelectionCriteria(sc);
        // Fires when the user confirms a customer; the handler resets everything below the
        // customer field.
        srfCustomer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionCustomerSelected();
            }
        });

        lblBulkNote = new JLabel();
        lblBulkNote.setText(res.getString("lblBulkNote_Text"));
        cmbPackingNote = PackingNoteComboBox.createComboBox();
        cmbPackingNote.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Fires on every selection change in the combo box, including the selection being cleared
        // when its rows are removed.
        cmbPackingNote.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionBulkNoteSelected();
            }
        });
        txtDeliveryDate = new JABSRedisplayDate();
        txtDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblStatus = new JLabel();
        lblStatus.setText(res.getString("lblStatus_Text"));
        txtStatus = new JABSRedisplayField();
        txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        // The table gets this form so it can call back into it, for example to refresh the status
        // field.
        binNotesTable = new BinDeliveryNotesTable(this);
        binNotesTable.setPreferredSize(new Dimension(300, 180));
        // Any insert, delete or update in the bin table recalculates the bin count and net weight,
        // so these totals never need refreshing by hand.
        binNotesTable.getTableModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                displayBinInfo();
            }
        });

        lblNumberOfBins = new JLabel();
        lblNumberOfBins.setText(res.getString("lblNumberOfBins_Text"));
        txtNumberOfBins = new JABSRedisplayField();
        txtNumberOfBins.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblTotalNetWeight = new JLabel();
        lblTotalNetWeight.setText(res.getString("lblTotalNetWeight_Text"));
        txtTotalNetWeight = new JABSRedisplayField();
        txtTotalNetWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

    }

    protected void jbInit() {
        // Components must exist before they are placed, so initialize runs first.
        initialize();
        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
        gridBagPanel.addComponent(lblCustomer, 1, 1);
        gridBagPanel.addComponent(srfCustomer, 1, 2, 2, 1);
        gridBagPanel.addComponent(lblBulkNote, 2, 1);
        gridBagPanel.addComponent(cmbPackingNote, 2, 2, 1, 1);
        gridBagPanel.addFilledComponent(txtDeliveryDate, 2, 3, 1, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addComponent(lblStatus, 2, 4);
        gridBagPanel.addFilledComponent(txtStatus, 2, 5, 2, 1, GridBagConstraints.HORIZONTAL);

        // The table spans six columns and five rows and stretches both ways, so it takes up any
        // extra space when the form grows.
        gridBagPanel.addFilledComponent(binNotesTable, 3, 1, 6, 5, GridBagConstraints.BOTH);

        gridBagPanel.addComponent(lblNumberOfBins, 9, 1);
        gridBagPanel.addComponent(txtNumberOfBins, 9, 2);
        // if the workstation records weight they need to be able to see the weight totalized
        if (ABSSettings.getWorkstationSettings().isDelNoteRecordWeight() ){
            gridBagPanel.addComponent(lblTotalNetWeight, 9, 4, 2, 1);
            gridBagPanel.addComponent(txtTotalNetWeight, 9, 6);
        }
        setLayout(new BorderLayout());
        add(myToolbar, "North");
        add(gridBagPanel, "Center");
    }

    //**************************************************************************
    // private helper methods
    //**************************************************************************
    protected void actionCustomerSelected() {
        // Resolves whatever was typed into the search field to a customer, or to null if nothing
        // matches, before the object is read.
        srfCustomer.selectEnteredItem();
        this.customer = (Customer) srfCustomer.getPersistentObject();
        // customer has changed, nothing can be done now
        btnCompleteDelivery.setEnabled(false);
        btnShowTotals.setEnabled(false);
        binNotesTable.clearTable();
        binNotesTable.setBulkNote(null);
        txtDeliveryDate.setDate(null);
        txtStatus.setText("");
        // With no customer the combo box is emptied; otherwise it is reloaded with that customer's
        // bulk notes, which in turn drives actionBulkNoteSelected.
        if (customer == null)
            // no customer code --> remove items
            ((ABSPOTableModel) cmbPackingNote.getModel()).removeAllRows();
        else
            // a customer --> refresh appropriate packing notes
            cmbPackingNote.refreshBulkNotes(this.customer.getID());
    }


    protected void actionBulkNoteSelected() {
        // A null selection happens when the combo box is emptied or refreshed; the form then falls
        // back to the same empty state as after a customer change.
        this.bulkNote = (PackingNote) cmbPackingNote.getSelectedItem();
        if (this.bulkNote == null) {
            // bulk note has changed, nothing can be done now
            btnCompleteDelivery.setEnabled(false);
            btnShowTotals.setEnabled(false);
            binNotesTable.clearTable();
            binNotesTable.setBulkNote(null);
            return;
        }
        // update the bins table
        txtDeliveryDate.setDate(bulkNote.getDeliveryDate());
        // The status description depends on the current UI language and may be missing, in which
        // case the status field is left blank.
        if (bulkNote.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
            txtStatus.setText(bulkNote.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else
            txtStatus.setText("");

        binNotesTable.populate(bulkNote);
        // Puts the form into mode 2 once a note is loaded.
        setMode(2);

        // enable all functions
        isProcessed = bulkNote.getStatus().getCode().equals("30");
        printConsignmentNote = customer.getConsignmentNoteLevel() > 0;

        // Only access level 0 may use the complete-delivery button.
        boolean fullAccess = getAccessLevel() == 0;

        // Button text by case: not processed with consignment gives Complete_Delivery; not
        // processed without gives Complete_Delivery1; processed with consignment gives
        // Reprint_Consignment; processed without keeps Complete_Delivery1 but disables the button,
        // since there is nothing to reprint.
        String text = "";
        if (!isProcessed && printConsignmentNote) text = res.getString("Complete_Delivery");
        if (!isProcessed && !printConsignmentNote) text = res.getString("Complete_Delivery1");
        if (isProcessed && printConsignmentNote) text = res.getString("Reprint_Consignment");
        if (isProcessed && !printConsignmentNote) {
            text = res.getString("Complete_Delivery1");
            fullAccess = false;
        }

        btnCompleteDelivery.setText(text);
        btnCompleteDelivery.setToolTipText(text);
        if (ABSSettings.isShowToolbarText()) {
            // Recomputes the shown label after the text change, but only when toolbar text is
            // switched on in the settings.
            btnCompleteDelivery.setABSText();
        }
        btnCompleteDelivery.setEnabled(fullAccess);

        // Totals can be viewed for any selected note, processed or not, and whatever the user's
        // access level.
        btnShowTotals.setEnabled(true);

        // set correct access to the bins
        if (isProcessed)
            binNotesTable.setAccessLevel(1);
        else
            binNotesTable.setAccessLevel(getAccessLevel());
    }

    /**
     * Public so the bin table can refresh the status line after it changes the bulk note; requires
     * a bulk note to be selected.
     */
    public void refreshStatus() {
        if (bulkNote.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
            txtStatus.setText(bulkNote.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else
            txtStatus.setText("");

    }

    /**
     * Automatically updates the total no of bins
     */
    protected void displayBinInfo() {
        // The row count of the table model is the number of bins.
        txtNumberOfBins.setText(binNotesTable.getTableModel().getRowCount() + "");
        // calculate total weight
        double totalWeight = 0;
        // Rows may hold either business objects or DTOs; both are turned into a DTO so their
        // containers can be read the same way.
        ArrayList lines = binNotesTable.getTableModel().getDataArray();
        if (lines != null) {
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                DTOPackingNote pn = null;
                Object pnObj = it.next();
                if (pnObj instanceof PackingNote)
                    pn = DTOPackingNoteAssembler.createDTOPackingNote((PackingNote) pnObj, ABSSettings.getCurrentLanguage().getID());
                else pn = (DTOPackingNote) pnObj;
                if (pn.getAllPNContainers() != null) {
                    // traverse the containers
                    Iterator it2 = pn.getAllPNContainers().iterator();
                    while (it2.hasNext()) {
                        PackingNoteContainer pnc = (PackingNoteContainer) it2.next();
                        // Net weight of a container is gross minus tare minus soil portion, e.g.
                        // 120.5 - 20 - 0.5 = 100, so two such containers give 200.
                        totalWeight += pnc.getGrossWeight() - pnc.getTareWeight() - pnc.getSoilPortion();
                    }
                }
            }
        }
        // Rounded to noOfDecimals, e.g. 199.996 with 2 decimals shows as 200.0.
        txtTotalNetWeight.setText(ABSUtil.round(totalWeight, noOfDecimals) + "");
    }

    /**
     * Always passes false up, so this view-only form never reports unsaved changes.
     */
    @Override
    public void setSomethingChanged(boolean somethingChanged) {
        // no changes allowed in this form
        super.setSomethingChanged(false);
    }

    //**************************************************************************
    // action methods
    //**************************************************************************

    /**
     * Processes the bulk note and optionally prints the consignment note.<br>
     * Or just print the consignment note if already processed.<br>
     */

    public void actionCompleteDelivery() {
        // The unprocessed branch processes the note on the server; the else branch only reprints
        // an existing consignment note.
        if (!isProcessed) {

            // confirmation please
            int ret = JOptionPane.showConfirmDialog(this, res.getString("msgConfirmComplete"), res.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            // Any answer other than Yes, including closing the dialog, leaves everything
            // unchanged.
            if (ret != JOptionPane.YES_OPTION) {
                return;
            }
            // see if there is a bin delivery note still in status "20", if yes display message
            ArrayList bins = binNotesTable.getTableModel().getDataArray();
            if (bins != null) {
                Iterator it = bins.iterator();
                while (it.hasNext()) {
                    DTOPackingNote pn = null;
                    Object pnObj = it.next();
                    if (pnObj instanceof PackingNote)
                        pn = DTOPackingNoteAssembler.createDTOPackingNote((PackingNote) pnObj, ABSSettings.getCurrentLanguage().getID());
                    else pn = (DTOPackingNote) pnObj;
                    // A single bin note with status code "20" blocks processing; the user is told
                    // and nothing is sent to the server.
                    if (pn.getStatusCode().equals("20")) {
                        JOptionPane.showMessageDialog(this, res.getString("msgThere_are_bin_notes"));
                        return;
                    }
                }
            }
            // ok, try to process
            try {
                // The server both processes the note and, when printConsignmentNote is true,
                // returns the created consignment note; otherwise cn is null and nothing is
                // printed.
                ConsignmentNote cn = ProxyAppServer.getInstance().getDeliveryMgr().processBulkPackingNote(bulkNote.getID(), printConsignmentNote);
                // we get a consignment note in return if the consignment note flag was set to true
                if (cn != null) {
                    printConsignmentNote(cn, bulkNote.getID());
                }
                // everything went fine, update the list in order to show new status
                Object savePn = this.bulkNote;
                // refresh customer, which will populate the bulk notes again
                actionCustomerSelected();
                cmbPackingNote.setSelectedItem(savePn);
                actionBulkNoteSelected();
            } catch (Exception e) {
                // On any failure the screen keeps its old state and shows the error with a
                // processing-failed message.
                ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_process"));
            }
        } else {
            // already processed: just print the consignment note
            ArrayList bins = binNotesTable.getTableModel().getDataArray();
            // The consignment note ID is read from the first bin note, freshly loaded from the
            // server rather than taken from the table row.
            if (bins != null) {
                DTOPackingNote pn = null;
                Object pnObj = bins.get(0);
                if (pnObj instanceof PackingNote)
                    pn = DTOPackingNoteAssembler.createDTOPackingNote((PackingNote) pnObj, ABSSettings.getCurrentLanguage().getID());
                else pn = (DTOPackingNote) pnObj;
                PackingNote pn_Load = null;
                try {pn_Load = ProxyAppServer.getInstance()
                        .getDeliveryMgr().getPackingNote(pn.getID());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_print"));
                    return;
                }
                long cnID = pn_Load.getConsignmentNoteID();
                // An ID of zero or less means no consignment note was linked, so the user gets a
                // message instead of a print.
                if (cnID > 0) {
                    // print the consignment note
                    printConsignmentNote(new ConsignmentNote(cnID), bulkNote.getID());
                } else {
                    // no consignment note attached to the processed bulk note
                    JOptionPane.showMessageDialog(this, res.getString("msgNoConsignmentNote"));
                }
            }

        }
    }

    /**
     * Prints the consignment note report and then, if the server reports shortages for the bulk
     * note, the shortage report as well.
     */
    public void printConsignmentNote(ConsignmentNote cn, long bulkNoteID) {
        try {

            boolean corrections = false;
            try {
                // If this setting cannot be read the failure is only logged and corrections
                // default to false, so printing still goes ahead.
                corrections = ProxyAppServer.getInstance().getBooleanSettingValue("CORRTICKETONCONSNOTE");
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "Error");
            }

            ReportEngineNew ren = new ReportEngineNew("ConsignmentNote.rpt");

            ArrayList parameters = new ArrayList();

            // The customer is loaded again from the server so the report uses that customer's
            // language rather than the UI language.
            Language language = ((Customer) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(customer.getID(),
                    Customer.class)).getLanguage();
            String languageCode = language.getCode();

            // The consignment note ID and language are stored on the server as report parameters;
            // the returned run ID is what the report receives.
            parameters.add(new ReportParam(cn.getID(), 1, languageCode));
            long reportRunID = ProxyAppServer.getInstance()
                    .getApplicationAccessMgr().createReportParams(parameters);
            ren.setParameter(res.getString(" ReportEngine_Parameter"), String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
            // Business unit, department and delivery point get fixed bounds, blank to a run of Z's
            // and 0 to 999999, not values from the selected note.
            ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
            ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
            ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
            ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
            ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));
            // Prints through the print configuration named BulkDeliveryNote for this workstation.
            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "BulkDeliveryNote", true, 0, ABSSettings.getWorkstationSettings());
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_print"));
        }
        // now check whether a report has to be printed
        boolean printBulkShortagesReport = false;
        try {
            printBulkShortagesReport = ProxyAppServer.getInstance().getDeliveryMgr().hasShortagesForReport(bulkNoteID);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_print1"));
        }
        if (printBulkShortagesReport) {
            // Uses the consignment note's ID, not the bulk note's, to select the shortage data.
            printShortagesReport(cn.getID());
        }
    }

    /**
     * Prints the shortage report in the customer's language straight to the printer, without a
     * print configuration; errors are shown in a dialog.
     */
    public void printShortagesReport(long cnID) {
        try {
            ReportEngineNew ren = new ReportEngineNew("BulkShortageReport.rpt");
            Language language = ((Customer) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(customer.getID(),
                    Customer.class)).getLanguage();
            ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
            ren.setParameter("{?PARAM_CONSNOTE_ID}", String.valueOf(cnID));
            PrintingEngineManager.getInstance().print(ren);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_print1"));
        }
    }

    /**
     * Shows the non-modal overview dialog for the selected bulk note.
     */
    public void actionShowTotals() {
        // reuse the dialog if it already belongs to this bulk note, otherwise recreate it
        if ((overviewDialog == null) || (overviewDialog.getPackingnote().getID() != bulkNote.getID())) {
            if (overviewDialog != null) {
                overviewDialog.actionDestroy();
                overviewDialog.dispose();
            }
            overviewDialog = new BulkDeliveryOverviewDialog(MainFrame.getInstance(), this, bulkNote);
        } else {
            overviewDialog.repopulateTable();
        }
        // The dialog is non-modal, so this returns right away and the form stays usable.
        overviewDialog.setVisible(true);
        overviewDialog.requestFocus();

    }

    @Override
    public boolean canCloseChildDialogs() {
        // The parent's child dialogs are asked first; if any of them refuses, the overview dialog
        // is not asked at all.
        boolean retValue = super.canCloseChildDialogs();
        if (retValue == false)
            return false;
        if (overviewDialog != null) {
            // The overview dialog can veto closing through actionClose, which keeps this form open
            // too.
            if (overviewDialog.actionClose() == false)
                return false;
        }
        return true;
    }


}
