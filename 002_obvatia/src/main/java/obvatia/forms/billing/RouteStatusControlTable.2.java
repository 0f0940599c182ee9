package obvatia.forms.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionListener;

public class RouteStatusControlTable extends JABSTablePanel
                                       implements ABSProcessListener,
                                                  ListSelectionListener
{
    private transient ABSResourceBundle res;

    JABSButton btnMarkAll;
    JABSButton btnUnMarkAll;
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
    MyABSButton btnContainersPickedUp;
    MyABSButton btnBagTagsPickUp;
    MyABSButton btnPrintPutUpDoc;
    MyABSButton btnSummarySettlement;
    MyABSButton btnReprintMatScanlist;
    MyABSButton btnReprintScanPerRoute;
    MyABSButton btnBagTagsReturn;
    MyABSButton btnMarkReadyForTransferToPDA;
    MyABSButton btnExportMatSortInfo;
    MyABSButton btnExportMatSortInfoPositek;
    MyABSButton btnRouteFollowUp;
    JABSButton btnStops;
    JABSButton btnRouteCollectionAssign;
    //HOLD FORM SETTINGS
    Timer timer;

    boolean settingSettlementActive;

    //INTER FORM VARIABLES
    private JFrame soilCountEntryFrame;
    private PrintPutUpDocForm dlgPrintPutUpDoc;
    private SoilCountEntryForm soilCountEntryForm;
    ReportSoilReasonability reasonabilityForm;

    boolean hasRouteAssistant;
    boolean hasRouteAssistantEU;
    boolean hasRouteAssistantPDS;
	private MyABSButton btnSetAllDNToSigned;
	private MyABSButton btnSetAllDNToSigned_NOT;
    MyABSButton btnViewPackingAndDeliveryNotes;
    MyABSButton btnViewClientDeliveryNotes;
    MyABSButton btnViewSalesNotes;
    MyABSButton btnViewMountingOrders;
    boolean settingScanByRoute;
	private boolean hasMatSortInterface;
	private boolean hasMatSortInterfacePositek;
	boolean hasWashRoom;
	private boolean hasScrutinyModule;
	MyABSButton btnMarkReadyForTransferToMetric;
	boolean moduleSORTINGSYSTEM_Routebased;
	boolean isRecordPassiveTruckStock;
	private boolean notRefreshBtns = false;
	private int settingROSCALLOWDNSIGNATURERESET;
	private boolean hasBagTags;
	private boolean hasCGPWORKSPOTS;
	private boolean hasPWBBASIS;
	private boolean ssPWBSCANBYROUTE;
	private int iSOILCOUNTCONFIRMCOMPLETE;  // 0 - neaktivní

    /**
     * Recomputes every action button's enabled state from the current table selection; returns at
     * once while notRefreshBtns is set, leaving the buttons as they are.
     */
    public void refreshButtons()
    {    	
    	if(notRefreshBtns)
    		return;
    	
        boolean fullAccess = getAccessLevel() == 0;

        tableModel.getRowCount();
        ArrayList selectedRows = new ArrayList();
        int[] selected;

        selected = table.getSelectedRows();

        ArrayList selectedRowsRC = new ArrayList();
        RouteControl rc;

        // Only rows with a non-null RouteControl and a non-negative ID are sent to the server;
        // other selected rows do not count toward the selection size used below.
        for (int i = 0; i < selected.length ; i++)
        {
            rc = (RouteControl)tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));
            if (rc != null && rc.getID() >= 0)
            {
                try
                {
                    selectedRowsRC.add(Long.valueOf(rc.getID()));
                }
                catch (Exception ex)
                {
                   ExceptionHandler.handleWithLogOnly(ex,ex.getMessage());
                }
            }
        }

        // The button rules work on server-fetched RouteControls, not the table copies, so statuses
        // reflect the server state at refresh time. If the fetch fails, selectedRows stays empty
        // and every button is disabled as if nothing were selected.
        if (selectedRowsRC != null && selectedRowsRC.size() > 0)
        {
            try
            {
                selectedRows = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(selectedRowsRC);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleWithLogOnly(ex,ex.getMessage());
            }
        }

        // These buttons are reset to disabled first and only turned back on in the single or multi
        // selection branches, so a stale enabled state cannot survive a change of selection.
        btnStops.setEnabled(false);
		
		if(hasCGPWORKSPOTS && btnRouteCollectionAssign != null)
			btnRouteCollectionAssign.setEnabled(false);
		
        btnViewPackingAndDeliveryNotes.setEnabled(false);
        if (hasPWBBASIS) {
        	btnViewClientDeliveryNotes.setEnabled(false);
        }
        if (hasWashRoom) {
	        btnViewSalesNotes.setEnabled(false);
	        btnViewMountingOrders.setEnabled(false);
        }
        if (moduleSORTINGSYSTEM_Routebased)
        {
        	btnMarkReadyForTransferToMetric.setEnabled(false);
        }
        // With no usable selection every status-dependent button is disabled and the method
        // returns early, which also skips the DN signature and delete checks, so those buttons
        // keep their previous state.
        if (selectedRows.size() == 0)
        {
            btnStartSoilCountEntry.setEnabled(false);
            btnReasonabilityReport.setEnabled(false);
            btnMarkCompleted.setEnabled(false);
            btnContainersPickedUp.setEnabled(false);
            if (hasBagTags) {
	            btnBagTagsPickUp.setEnabled(false);
	            btnBagTagsReturn.setEnabled(false);
            }
            btnGeneratePutUpDoc.setEnabled(false);
            btnCompletenessCheck.setEnabled(false);
            btnRouteOptimization.setEnabled(false);
            btnGenerateDelDocs.setEnabled(false);
            btnStraightEvenReturnEntry.setEnabled(false);
            btnStartSettlement.setEnabled(false);
            btnPrintPutUpDoc.setEnabled(false);
            btnRouteList.setEnabled(false);
            btnSummarySettlement.setEnabled(false);
            btnReprintMatScanlist.setEnabled(false);
            btnReprintScanPerRoute.setEnabled(false);
            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS)
                btnMarkReadyForTransferToPDA.setEnabled(false);
            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
            	btnRouteFollowUp.setEnabled(false);
            if (hasMatSortInterface)
                btnExportMatSortInfo.setEnabled(false);
            if (hasMatSortInterfacePositek)
                btnExportMatSortInfoPositek.setEnabled(false);
			if(hasCGPWORKSPOTS && btnRouteCollectionAssign != null)
				btnRouteCollectionAssign.setEnabled(false);
            return ; //nothing selected, don't check for statuses.
        }
        
        btnReprintMatScanlist.setEnabled(true);
        btnReprintScanPerRoute.setEnabled(true);

        // Multi-selection: actions that open a form for one route are disabled, while batch
        // actions depend on a check over all selected routes.
        if (selectedRows.size() > 1)
        {
            btnStartSoilCountEntry.setEnabled(false);
            btnReasonabilityReport.setEnabled(areRowsSelectedForSoilReasonability(selectedRows));
            btnCompletenessCheck.setEnabled(false);
            btnRouteOptimization.setEnabled(areRowsSelectedForOptimizationRoute(selectedRows));
            btnStraightEvenReturnEntry.setEnabled(areRowsSelectedForStraightEvenReturn(selectedRows));
            btnStartSettlement.setEnabled(false);
            btnMarkCompleted.setEnabled(areRowsSelectedForMarkCompleted(selectedRows));
            btnContainersPickedUp.setEnabled(false);
            if (hasBagTags) {
	            btnBagTagsPickUp.setEnabled(false);
	            btnBagTagsReturn.setEnabled(false);
            }
            btnGeneratePutUpDoc.setEnabled(areRowsSelectedForGeneratePutUpDocs(selectedRows));
            btnGenerateDelDocs.setEnabled(areRowsSelectedForGenerateDelDocs(selectedRows));
            btnPrintPutUpDoc.setEnabled(areRowsSelectedForPrintPutUpDoc(selectedRows));
            btnRouteList.setEnabled(true);
            btnSummarySettlement.setEnabled(areRowsSelectedForSummarySettlement(selectedRows));
            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS)
                btnMarkReadyForTransferToPDA.setEnabled(!hasRouteAssistantPDS || isAnyRouteValid(selectedRows));
            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
            	btnRouteFollowUp.setEnabled((hasRouteAssistantEU || hasRouteAssistantPDS) && areRowsSelectedForReportFollowUp(selectedRows)
            	                            || hasRouteAssistant && !settingSettlementActive);
            if (hasMatSortInterface || hasMatSortInterfacePositek)
            {
                // Export is allowed only if no selected route has packing status 1; one such route
                // disables the export for the whole selection.
                Iterator it = selectedRows.iterator();
                boolean enabled = true;
                while(it.hasNext())
                {
                	rc = (RouteControl)it.next();
                	if (rc.getPackingstatus() == 1)
                	{
                		enabled = false;
                		break;
                	}
                }
                if (hasMatSortInterface)
                    btnExportMatSortInfo.setEnabled(enabled);
                if (hasMatSortInterfacePositek)
                    btnExportMatSortInfoPositek.setEnabled(enabled);
            }
            if (hasRouteAssistant)
            {
                // This loop and the next compute a local enabled flag that no button uses, so
                // their results have no effect on the buttons.
                Iterator it = selectedRows.iterator();
                boolean enabled = false;
                while(!enabled && it.hasNext())
                {
                	rc = (RouteControl)it.next();
                	enabled = rc.getDTODriver() == null || (rc.getDTODriver().getDTOMobile() == null);
                }
            }
            if (hasWashRoom && isRecordPassiveTruckStock)
            {
                Iterator it = selectedRows.iterator();
                boolean enabled = true;
                while(it.hasNext())
                {
                	rc = (RouteControl)it.next();
                	if (rc.getPackingstatus() < 2 || rc.isTruckReloadCalculated())
                	{
                		enabled = false;
                		break;
                	}
                }
            }
            if (moduleSORTINGSYSTEM_Routebased)
            {
            	btnMarkReadyForTransferToMetric.setEnabled(true);
            }
            // Unlike the resets above, this does not check btnRouteCollectionAssign for null, so
            // the button must exist whenever hasCGPWORKSPOTS is set.
            if(hasCGPWORKSPOTS)
				btnRouteCollectionAssign.setEnabled(true);
        }

        // Single selection: each button follows the statuses of the one fetched route.
        if (selectedRows.size() == 1)
        {
            rc = (RouteControl)selectedRows.get(0);

            btnContainersPickedUp.setEnabled(true);
            if (settingScanByRoute)
            	btnCompletenessCheck.setEnabled(true);
            else
            	btnCompletenessCheck.setEnabled(false);            
            // Optimization requires packing status 2, 3 or 4 and an optimizing status of 0; for
            // example, packing 3 with optimizing 0 enables it, and packing 1 never does.
            btnRouteOptimization.setEnabled((rc.getPackingstatus() == 2
                || rc.getPackingstatus() == 3
                || rc.getPackingstatus() == 4) && rc.getOptimizingStatus() == 0);
            // Soil count entry needs a printed soil ticket and a soil count status other than 3.
            if (rc.getSoilcountstatus() != 3 && rc.isSoilTicketPrinted())
            {
                btnStartSoilCountEntry.setEnabled(true);
            }
            else
            {
                btnStartSoilCountEntry.setEnabled(false);
            }
            if (rc.getSoilcountstatus() == 2 || rc.getSoilcountstatus() == 3)
            {
                btnReasonabilityReport.setEnabled(true);
            }
            else
            {
                btnReasonabilityReport.setEnabled(false);
            }
            // Settlement can start once the route list is printed, or at any time for a spare
            // route.
            if (rc.isRouteListPrinted() || rc.getRoute().isSpareRoute())
                btnStartSettlement.setEnabled(true);
            else
                btnStartSettlement.setEnabled(false);
            // Only soil count status 2 can be marked completed, and only with full access (access
            // level 0).
            if (rc.getSoilcountstatus() == 2)
            {
                btnMarkCompleted.setEnabled(fullAccess);
            }
            else
            {
                btnMarkCompleted.setEnabled(false);
            }
            if (hasBagTags) {
	            btnBagTagsPickUp.setEnabled(fullAccess);
	            btnBagTagsReturn.setEnabled(fullAccess);
            }
            // Put-up docs are blocked once invoice generation status is 3, or, with the scrutiny
            // module, at scrutiny status 10.
            if ((rc.getInvoicesGenStatus() == 3) || (hasScrutinyModule && (rc.getScrutinyStatus() == 10)))
                btnGeneratePutUpDoc.setEnabled(false);
            else
                btnGeneratePutUpDoc.setEnabled(fullAccess);
            btnGenerateDelDocs.setEnabled(areRowsSelectedForGenerateDelDocs(selectedRows));
            if(rc.getPackingstatus() == 2 || rc.getPackingstatus() == 3 || rc.getPackingstatus() == 4)
                btnPrintPutUpDoc.setEnabled(true);
            else
                btnPrintPutUpDoc.setEnabled(false);
            btnStops.setEnabled(true);
            // The route list is enabled in both branches; only straight-even return entry depends
            // on packing status 2 or higher.
            if (rc.getPackingstatus() >= 2)
            {
                btnRouteList.setEnabled(true);
                btnStraightEvenReturnEntry.setEnabled(true);
            }
            else
            {
                btnRouteList.setEnabled(true);
            	btnStraightEvenReturnEntry.setEnabled(false);
            }
            btnViewPackingAndDeliveryNotes.setEnabled(true);
            if (hasPWBBASIS) {
            	btnViewClientDeliveryNotes.setEnabled(ssPWBSCANBYROUTE);
            }
            btnSummarySettlement.setEnabled(rc.getSettlementstatus() == 3);
            if (hasRouteAssistantEU || hasRouteAssistant || hasRouteAssistantPDS)
            {
                // Web-service transfer needs a driver with a mobile device; without the PDS
                // assistant that alone enables the button, and otherwise any valid route does.
                boolean isTransferViaWebServices = rc.getDriver() != null
                                                  && rc.getDriver().getMobileDevice() != null;
                btnMarkReadyForTransferToPDA.setEnabled(!hasRouteAssistantPDS && isTransferViaWebServices
                        || isAnyRouteValid(selectedRows));
            }
            if (hasRouteAssistantEU || hasRouteAssistantPDS || hasRouteAssistant)
                btnRouteFollowUp.setEnabled((hasRouteAssistantEU || hasRouteAssistantPDS)
                                            && rc.getPocketPCStatus() == 2
                                            || hasRouteAssistant && !settingSettlementActive);
            if (hasMatSortInterface)
            {
            	if (rc.getPackingstatus() == 1)
                    btnExportMatSortInfo.setEnabled(false);
            	else
                    btnExportMatSortInfo.setEnabled(true);
            }
            if (hasMatSortInterfacePositek)
            {
            	if (rc.getPackingstatus() == 1)
                    btnExportMatSortInfoPositek.setEnabled(false);
            	else
                    btnExportMatSortInfoPositek.setEnabled(true);
            }
            if (hasWashRoom)
            {
                btnViewSalesNotes.setEnabled(rc.getPackingstatus() >= 2);
                btnViewMountingOrders.setEnabled(rc.getPackingstatus() >= 2);
            }
            if (moduleSORTINGSYSTEM_Routebased)
            {
            	btnMarkReadyForTransferToMetric.setEnabled(true);
            }
            if(hasCGPWORKSPOTS)
				btnRouteCollectionAssign.setEnabled(true);
        }
        
        // The DN signature reset buttons are refreshed only when the setting equals 1; both
        // buttons share the same eligibility check.
        if(settingROSCALLOWDNSIGNATURERESET == 1)
        {
        	btnSetAllDNToSigned.setEnabled(areRowsSelectedForSetAllDNToSigned(selectedRows));
        	btnSetAllDNToSigned_NOT.setEnabled(areRowsSelectedForSetAllDNToSigned(selectedRows));        	
        }

        // Delete is enabled if at least one selected route is still in its initial state; an empty
        // selection never reaches this point.
        Iterator it = selectedRows.iterator();
        RouteControl tempRC;
        boolean enabled = false;
        while (it.hasNext())
        {
        	tempRC = (RouteControl)it.next();
        	if (isEligibleToDeleteRouteControl(tempRC))
        	{
        		enabled = true;
        		break;
        	}
        }
        btnDelete.setEnabled(enabled);        
    }

    /**
     * A route counts as untouched only when every status is at its starting value: soil count,
     * packing, invoices and settlement at 1, and PocketPC and straight-even return at 0.
     */
    private boolean isEligibleToDeleteRouteControl(RouteControl rc)
    {
    	if (rc.getSoilcountstatus() == 1 && rc.getPackingstatus() == 1 && rc.getInvoicesGenStatus() == 1 
    			&& rc.getPocketPCStatus() == 0 && rc.getStraightEvenReturnStatus() == 0 	
    			&& rc.getSettlementstatus() == 1)
    			return true;
    	return false;
    }
    
    @Override
    public boolean actionClose()
    {
        // Stops the timer before closing so it does not keep firing for a closed panel.
        if (timer != null)
            timer.stop();
        return super.actionClose();
    }

    @Override
    public void refreshToolbar()
    {
    	super.refreshToolbar();
	
		boolean fullAccess = getAccessLevel() == 0;
		boolean gridFilled = tableModel.getRowCount() != 0;

        // Mark all and unmark all need full access and at least one row in the grid.
        btnMarkAll.setEnabled(fullAccess && gridFilled);
        btnUnMarkAll.setEnabled(fullAccess && gridFilled);
        btnShowColumns.setEnabled(true);
		btnLoadAll.setEnabled(btnLoadMore.isEnabled());
    }

    public void actionSoilCountEntry()
    {
        // Any earlier soil count window and its form are torn down first, so at most one entry
        // window stays open.
        if (soilCountEntryFrame != null)
            soilCountEntryFrame.dispose();
        if (soilCountEntryForm != null)
            soilCountEntryForm.actionDestroy();
        soilCountEntryFrame = new JFrame(res.getString("titleSoil_Count_Entry"))
        {
            // Closing the window destroys the form and re-enables the start button and the
            // toolbar, undoing the lock set just below.
            public void dispose()
            {
                soilCountEntryForm.actionDestroy();
                btnStartSoilCountEntry.setEnabled(true);
                toolBar.setEnableAllButtons(true);
                dialogClosed();
                super.dispose();
            }
        };
        // The start button and the whole toolbar stay disabled while the entry window is open.
        btnStartSoilCountEntry.setEnabled(false);
        toolBar.setEnableAllButtons(false);
        soilCountEntryFrame.setIconImage(MainFrame.getInstance().getIconImage());
        JPanel contentPane = (JPanel)soilCountEntryFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        // The form uses the first selected route; refreshButtons enables this action only for a
        // single selection.
        soilCountEntryForm = new SoilCountEntryForm((RouteControl)getSelectedRoutes().get(0), getAccessLevel(),
                                                           soilCountEntryFrame);
        dialogOpened();
        contentPane.add(soilCountEntryForm);
        soilCountEntryFrame.pack();
        soilCountEntryFrame.setVisible(true);
    }

    public void actionReasonabilityReport()
    {
        try
        {
            if (reasonabilityForm != null)
            {
                reasonabilityForm.dispose();
            }

            ArrayList routes = getSelectedRoutes();
            RouteControl rc;

            ArrayList newRoutes = new ArrayList();
            Iterator it = routes.iterator();

            // Only routes with soil count status 2 or 3 go into the report; others in the
            // selection are silently dropped.
            while (it.hasNext())
            {
                rc = (RouteControl)it.next();
                if (rc.getSoilcountstatus() == 2 || rc.getSoilcountstatus() == 3)
                {
                    newRoutes.add(rc);
                }
            }

            if (reasonabilityForm != null)
                reasonabilityForm.dispose();
            reasonabilityForm = new ReportSoilReasonability(this.getParentFrame(), newRoutes);
            reasonabilityForm.setVisible(true);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    public void actionPrintPutUpDoc()
    {

        ArrayList routes = getSelectedRoutes();
        RouteControl rc;
        Iterator it = routes.iterator();
        ArrayList newRoutes = new ArrayList();

        Date deliveryDate = null;

        // Routes with packing status 2 to 4 must all share one driving date; the first mismatch
        // shows a message and aborts. Routes with other packing statuses are skipped and not
        // compared.
        while (it.hasNext())
        {
            rc = (RouteControl)it.next();
            if (rc.getPackingstatus() == 2 || rc.getPackingstatus() == 3 || rc.getPackingstatus() == 4)
            {
                if (deliveryDate == null)
                    deliveryDate = rc.getDrivingDate();
                if (ABSUtil.compareSQLDates(deliveryDate, rc.getDrivingDate()) != 0)
                {
                    JOptionPane.showMessageDialog(this, res.getString("msgAllRoutesSameDeliveryDate"));
                    return;
                }
                newRoutes.add(rc);
            }
        }

        try
        {
            if (dlgPrintPutUpDoc != null)
                dlgPrintPutUpDoc.dispose();
            // The dialog is given the full selection, not the filtered newRoutes list, which is
            // only used for the date check.
            dlgPrintPutUpDoc = new PrintPutUpDocForm(this.getParentFrame(), getSelectedRoutes())
            {
                // Closing the dialog refreshes the toolbar and buttons, because printing can
                // change route statuses.
                public void dispose()
                {
                    RouteStatusControlTable.this.refreshToolbar();
                    RouteStatusControlTable.this.refreshButtons();
                    super.dispose();
                }
            };
            dlgPrintPutUpDoc.setVisible(true);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    public void actionMarkCompleted()
    {
    	// With the setting above 0 the user must confirm first. Above 1 the default choice is Yes,
    	// at 1 it is No, and any choice other than Yes, including closing the dialog, cancels.
    	if(iSOILCOUNTCONFIRMCOMPLETE>0)
    	{
            Object[] options = {res.getString("optionYes"), res.getString("optionNo")};
            int usersChoice;
            if (iSOILCOUNTCONFIRMCOMPLETE> 1)
            {
             	usersChoice = JOptionPane.showOptionDialog(this,res.getString("msgMarkComplete"), res.getString("msgWarning"),
                           JOptionPane.OK_CANCEL_OPTION,
                           JOptionPane.WARNING_MESSAGE
                           ,null, options, options[0]);
            }
            else
            {
             	usersChoice = JOptionPane.showOptionDialog(this,res.getString("msgMarkComplete"), res.getString("msgWarning"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE
                            ,null, options, options[1]);
            }
            if (usersChoice != 0)   // uživatel zruší operaci
            	return;
    	}
    	
        getParentFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        tableModel.getRowCount();
        int[] selected = table.getSelectedRows();
        ArrayList routes = new ArrayList();
        // Only selected rows with soil count status 2 are passed to the background thread; other
        // rows are ignored.
        for (int i = 0; i < selected.length ; i++)
        {
            RouteControl rc = (RouteControl)tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));

            if (rc.getSoilcountstatus() == 2)
                routes.add(rc);
        }
        try
        {
            // The work runs on a separate thread, so the wait cursor is reset right after start,
            // not when the work finishes.
            new SoilThread(routes).start();
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }

        getSelectedRoutesID();

        getParentFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

	/**
	 * Argument 1 opens the bag tag control for pick-up, and 0 for return.
	 */
	public void actionBagTagsPickUp(){
		openBagTagStatusControl(1);
	}

	public void actionBagTagsReturn(){
		openBagTagStatusControl(0);
	}

}
