package obvatia.forms.garment;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionListener;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements
		ListSelectionListener, IWorkOrderIssuerParentTable{

	transient ABSResourceBundle res;

	// toolbuttons apparel / accessories specific
	JABSButton btnWorkOrder;
	JABSButton btnGarmentPickList;
	JABSButton btnLabels;
	JABSButton btnEmblemPickList;
	JABSButton btnCancelled;
	JABSButton btnPriority;
	JABSButton btnShowPO;
	JABSButton btnIssue;
	JABSButton btnDetAvailability;
	JABSButton btnRecalculate;

	private boolean useApparelInterface;
	int updateWOPrinted;
	private int saveRowSelected = 0;
	private boolean useWorkOrderPicking;
	private int recalcReservationsAllowed;
	private int workOrderPrintViaWOSC;
	private String dialogNameForReport;
	private boolean hasTrade;
	private boolean openSalesOrder = false;

    private boolean hasAdvancedPicking = false;
    private OptimizedPickListDialog  dlgOptimizedPickList = null;
  	private int useStockRoomLocationArea;

	JABSButton btnAddToPickingPool;
	JABSButton btnDelFromPickingPool;


  @Override
  protected void jbInit() {
	    super.jbInit();

	    // The bundle is loaded only once and reused if jbInit runs again.
	    if (res == null) res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		ABSGridBagPanel southPanel = new ABSGridBagPanel();
		JABSFaddingLabel titlePrint        = new JABSFaddingLabel();
		titlePrint.setText(res.getString("btnPrint"));
		JABSFaddingLabel titleChangestatus = new JABSFaddingLabel();
		titleChangestatus.setText(res.getString("Change_status"));
		JABSFaddingLabel titleOrdering     = new JABSFaddingLabel();
		titleOrdering.setText(res.getString("Ordering"));
		JABSFaddingLabel titleAssigning  = new JABSFaddingLabel();
		titleAssigning.setText(res.getString("Assigning"));

		btnWorkOrder = new JABSButton();
	    btnWorkOrder.setText(res.getString("btnWork_order"));
		btnWorkOrder.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("workOrder") {
			public void actionPerformed(ActionEvent e) {
				actionWorkOrder();
			}
		}, btnWorkOrder, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true));

		btnGarmentPickList = new JABSButton();
		setTextOnPickList();
		btnGarmentPickList.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction(
				"garmentPickList") {
			public void actionPerformed(ActionEvent e) {
               actionPickOrder();
			}
		}, btnGarmentPickList, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));

		btnLabels = new JABSButton();
		btnLabels.setText(res.getString("btnLabels"));
		btnLabels.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("labels") {
			public void actionPerformed(ActionEvent e) {
				actionPrintContainerSticker();
			}
		}, btnLabels, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true));
		btnEmblemPickList = new JABSButton();
		btnEmblemPickList.setText(res.getString("btnEmblem_Picklist"));
		btnEmblemPickList.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction(
				"emblemPickList") {
			public void actionPerformed(ActionEvent e) {
				actionOptimizedPickList();
			}
		}, btnEmblemPickList, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));

        btnCancelled = new JABSButton();
        btnCancelled.setText(res.getString("btnTo_Cancelled_"));
        btnCancelled.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction(
				"cancelled") {
			public void actionPerformed(ActionEvent e) {
				actionMarkCancel();
			}
		}, btnCancelled, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true));
		btnPriority = new JABSButton();
		btnPriority.setText(res.getString("btnTo_Priority_"));
		btnPriority.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("priority") {
			public void actionPerformed(ActionEvent e) {
				actionChangePriority();
			}
		}, btnPriority, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));


	    // modules and settings in use
		try {
			hasAdvancedPicking = ProxyAppServer
					.getInstance()
					.hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "ADVANCEDPICKING");

		    useApparelInterface = ProxyAppServer
				.getInstance()
				.hasModule(
						ABSSettings.getCurrentBusinessUnit().getPlant()
								.getCode(), "APPARELINTERFACE");
		  useWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
		  recalcReservationsAllowed = ProxyAppServer.getInstance().getIntegerSettingValue("RECALCRESERVATIONSALLOWED");

        } catch (Exception e) {
        	ExceptionHandler.handle(e);
        }

        btnShowPO = new JABSButton();
        // The caption and the action below both depend on the same pair of flags, so they always
        // agree on generate or show.
        btnShowPO.setText(useApparelInterface && useWorkOrderPicking?res.getString("btnGenerate_P_O_s"):res.getString("btnShow_P_O_s"));
        btnShowPO.setPreferredSize(new Dimension(130, 30));
        linkActionToButton(new AbstractActionFunction("showPO") {
			public void actionPerformed(ActionEvent e) {
				try {
					if( (useApparelInterface && useWorkOrderPicking)) {
						  actionShowG_R_O();
					} else {
						  actionShowP_O_s();
					  }
					} catch (Exception ex) {
							 ExceptionHandler.handle(ex);
				}
			}
		}, btnShowPO, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true));

		btnIssue = new JABSButton();
		btnIssue.setText(res.getString("btnIssue"));
		btnIssue.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("issue") {
			public void actionPerformed(ActionEvent e) {
				actionIssue();
			}
		}, btnIssue, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));

		btnDetAvailability = new JABSButton();
		btnDetAvailability.setText(res.getString("btnDetAvailability"));
		btnDetAvailability.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("detAvailability") {
			public void actionPerformed(ActionEvent e) {
				actionDetAvailability();
			}
		}, btnDetAvailability, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true));

		btnRecalculate = new JABSButton();
		btnRecalculate.setText(res.getString("btnRecalculate"));
		btnRecalculate.setToolTipText(res.getString("btnRecalculate_Ctrl_R"));
		btnRecalculate.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("recalculate") {
			public void actionPerformed(ActionEvent e) {
				actionRecalculateReservations();
			}
		}, btnRecalculate, KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK, true));

		btnAddToPickingPool = new JABSButton();
		btnAddToPickingPool.setText(res.getString("btnAddToPickingPool"));
		btnAddToPickingPool.setToolTipText(res.getString("btnAddToPickingPool_Ctrl_Plus"));
		btnAddToPickingPool.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("addToPickingPool") {
			public void actionPerformed(ActionEvent e) {
				actionAddToPickingPool();
			}
		}, btnAddToPickingPool, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, ActionEvent.CTRL_MASK, true));

		btnDelFromPickingPool = new JABSButton();
		btnDelFromPickingPool.setText(res.getString("btnDelFromPickingPool"));
		btnDelFromPickingPool.setToolTipText(res.getString("btnDelFromPickingPool_Ctrl_Minus"));
		btnDelFromPickingPool.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("delFromPickingPool") {
			public void actionPerformed(ActionEvent e) {
				actionDelFromPickingPool();
			}
		}, btnDelFromPickingPool, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, ActionEvent.CTRL_MASK, true));

		// Grid positions run with the first number as row and the second as column. The titles sit
		// on row 1 over their button columns, and the print title spans columns 1 and 2.
		southPanel.addComponent(titlePrint, 1, 1, 2, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4,
				0.2);
		southPanel.addComponent(titleChangestatus, 1, 3, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4,
				0.2);
		southPanel.addComponent(titleOrdering, 1, 4, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4,
				0.2);
		southPanel.addComponent(titleAssigning, 1, 5, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4, 0.2);

		southPanel.addComponent(btnWorkOrder, 2, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnLabels, 2, 2, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 0.2, 0.2);


		southPanel.addComponent(btnGarmentPickList, 3, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnEmblemPickList, 3, 2, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		southPanel.addComponent(btnCancelled, 2, 3, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnPriority, 3, 3, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		southPanel.addComponent(btnShowPO, 2, 4, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnDetAvailability, 3, 4, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		southPanel.addComponent(btnIssue, 2, 5, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		// Recalculate is placed only when the setting equals exactly 1 and work order picking is
		// off. Otherwise the button exists but is never shown.
		if(recalcReservationsAllowed == 1 && !useWorkOrderPicking){
			southPanel.addComponent(btnRecalculate, 3, 5, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
					0.2);
		}

        // Both picking pool buttons share column 6 and appear only with the ADVANCEDPICKING
        // module.
        if(hasAdvancedPicking) {
            southPanel.addComponent(btnAddToPickingPool, 2, 6, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
					0.2);
        }
        if(hasAdvancedPicking) {
            southPanel.addComponent(btnDelFromPickingPool, 3, 6, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
					0.2);
        }
		this.add(southPanel, BorderLayout.SOUTH);
		// Buttons start disabled once the layout is built. They are enabled later according to the
		// selection.
		disableButtons();

	}

	  @Override
	  protected void openDialogFromExistingRow(int mode) throws Exception {

		// The cast assumes the panel's model is always a WorkOrderStatusControlTableModel.
		int woStatusControlTabNo = ((WorkOrderStatusControlTableModel)getTableModel()).getTabNo();
		int row = table.getSelectedRow();
		// Nothing is opened while no row is selected.
		if (row < 0) {
			return;
		}
		WorkOrder wo = (WorkOrder) tableModel
				.getObjectAt(table.convertViewRowToModelRow(row));
		boolean isWorkOrderProcessByOtherWorkStation = JSalesOrder.isWorkOrderProcessByOtherWorkStation(wo);

		// the open dialog is kept only for an open sales order on a sales document in tab 2 or 3
		if ((hasTrade()) && !(openSalesOrder &&
				wo != null && (wo.getOrigin() == 6 || wo.getOrigin() == 7) &&
				(woStatusControlTabNo == 2 ||
		         woStatusControlTabNo == 3))) {

			if (dataEntryDialog != null) {
				dataEntryDialog.actionDestroy();
			}
			dataEntryDialog = null;

		}

		// A work order rejected by acceptWO leaves the selection and saveRowSelected unchanged.
		if(acceptWO(wo)){
			if (isValidCust_WO(wo)) {
				// A work order being handled by another workstation always opens in mode 3,
				// whatever mode was requested.
				if( isWorkOrderProcessByOtherWorkStation ) {
				 super.openDialogFromExistingRow( 3 );
				} else {
					super.openDialogFromExistingRow(mode);
				}
			}

			// The row is reselected and stored after the dialog call, even when the customer check
			// fails and no dialog opens.
			table.setRowSelectionInterval(row,row);
			saveRowSelected = row;
		}
	  }

	  /**
	   * Returns null when no row is selected.
	   */
	  public WorkOrder getSelectedRow() {
		  int row = table.getSelectedRow();
			if (row < 0) {
				return null;
			}
			return (WorkOrder) getTableModel().getObjectAt(row);
	  }

	  private void actionOptimizedPickList()
	  {
          // The previous pick list dialog is disposed first, so at most one stays open.
          if (dlgOptimizedPickList != null) {
              dlgOptimizedPickList.dispose();
          }
          dlgOptimizedPickList = new OptimizedPickListDialog(getParentFrame(),true, (useStockRoomLocationArea == 1));
	  }
	  private void actionPickOrder() {
		  try{
				// Returns without printing when nothing is selected.
				if (table.getSelectedRowCount()<=0) return;
				int[] selectedRows = table.getSelectedRows();
				WorkOrder wo;
				long workOrderIds[] = new long[selectedRows.length];
				for(int i = 0; i < selectedRows.length; i++) {
					// View rows are converted to model rows so a sorted or filtered table still
					// maps to the right work order.
					wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
					workOrderIds[i] = wo.getID();
				}
			    printPickOrderReport(workOrderIds);
		  } catch (Exception e) {
				ExceptionHandler.handle(e);
		  }
	  }

	  public static final void printPickOrderReport(long[] workOrderIds) throws Exception {
	  	// A null or empty id array returns without creating a report run.
	  	if(workOrderIds == null || workOrderIds.length == 0) return;
		Language language = null;
		// The user's language is used when it translates descriptions. Otherwise the plant's
		// language is used. It is then reloaded from the server before its code is read.
		if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
			language = ABSSettings.getCurrentLanguage();
		}else{
			language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
		}
		language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
		// One ReportParam per id is stored on the server. The returned run id is what ties the
		// report to the selected work orders.
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>(workOrderIds.length);
		for (int i = 0; i < workOrderIds.length; i++) {
		 parameters.add(new ReportParam(workOrderIds[i]));
		}
		long reportRunID = ProxyAppServer.getInstance()
		.getApplicationAccessMgr().createReportParams(parameters);
		ReportEngineNew ren = new ReportEngineNew("PickOrder.rpt");
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		for (int i = 0; i < workOrderIds.length; i++) {
		 ren.setParameter("{?PARAM_WO_ID}", String.valueOf(workOrderIds[i]));
		}
		PrintingEngineManager.getInstance().doPrintConfigured(ren,ren.getReportFileName(),
		                 				 0, "WorkOrderStatusControl",true,0,ABSSettings.getWorkstationSettings());
	  }

	protected void actionPrintContainerSticker() {
		 try{
				WorkOrder selectedWO = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
			long ID = -1;
		  PrintContainerStickersForConsumptionPointForm form =new PrintContainerStickersForConsumptionPointForm(getParentFrame());
			// Origin 6 takes the distribution point from the work order itself. Other origins take
			// it from the wearer employment, using the DTO when the loaded object is null.
			if(selectedWO.getOrigin()==6){
				if (selectedWO.getDistributionPoint() != null) ID = selectedWO.getDistributionPoint().getID();
				else ID = selectedWO.getDTODistributionPoint().getID();
			}else{
				if (selectedWO.getWearerEmployment() != null) ID = selectedWO.getWearerEmployment().getDistributionPoint().getID();
				else ID = selectedWO.getDTOWearerEmployment().getDTODeptPerDistributionPoint().getID();
			}
			// Only the id is carried into a new DistributionPoint for the sticker form.
			DistributionPoint distributionPoint = new DistributionPoint(ID);
			form.setDistributionPoint(distributionPoint);
			form.setRequestedDeliveryDate(selectedWO.getNeededDate());
			form.launchDialog();
		  } catch (Exception e) {
				ExceptionHandler.handle(e);
		  }
	}

	/**
	 * Prints the work order report for non sales rows and the sales report for origin 6 rows, then
	 * marks rows printed according to updateWOPrinted.
	 */
	private void actionWorkOrder() {
	  boolean setPrint = false;
	  boolean isSalesNote = false, isWOPrinted;
	  String reportName = "WorkOrder.rpt";
		if (table.getSelectedRowCount()>0) {
        		try{
        			int[] selectedRows = table.getSelectedRows();

                    // This local hasTrade hides the field of the same name. If the module check
                    // fails it is only logged, stays false, and the sales part prints
                    // SalesNote.rpt.
                    boolean hasTrade = false;
                    try {
						hasTrade = ProxyAppServer.getInstance().hasModule(
								ABSSettings.getCurrentBusinessUnit().getPlant()
										.getCode(), "TRADE");
					} catch (Exception ex) {
						ExceptionHandler
								.handleWithLogOnly(ex, "Fail to check TRADE module!");
					}

                    Language language = null;
					if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
						language = ABSSettings.getCurrentLanguage();
					}else{
						language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
					}
					language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

        			ReportEngineNew ren = new ReportEngineNew(reportName);
					ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
					ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

					WorkOrder wo;
					// The list is filled only with ids from rows that pass the origin filter. An
					// empty list skips the report entirely.
					ArrayList parameters = new ArrayList();
					ReportParam rp = null;
					for (int i = 0; i < selectedRows.length; i++) {
						wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));

						// Origins 6 and 7 are left out of the work order report. Origin 6 rows are
						// printed later on the sales report. Origin 7 rows are printed by neither
						// report in this method.
						if(wo.getOrigin()!=6 && wo.getOrigin()!=7){
							rp = new ReportParam(wo.getID());
							parameters.add(rp);
						}
					}
					if(parameters.size() > 0 ){
                        // && binds tighter than ||, so a setting of 1 always splits per line and 2
                        // asks the user. Any other value prints unsplit with no question. The
                        // answer is passed to the report as "true" or "false".
                        boolean printSplitPerLine = workOrderPrintViaWOSC == 1 ||
																				 workOrderPrintViaWOSC == 2 &&

                          JOptionPane.showConfirmDialog(
                          WorkOrdersStatusControlTable.this,
                          res.getString("msgPrintSplitPerLine"),
                          res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
						long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
						ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(printSplitPerLine));
						ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

						// A stored print configuration for this dialog and report prints straight
						// away. Without one, the report only opens in preview.
						FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration(dialogNameForReport,reportName,ABSSettings.getWorkstationSettings());
						if (fpc!=null) {
								PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
									   0, dialogNameForReport,true,0,ABSSettings.getWorkstationSettings());
						} else {
							PrintingEngineManager.getInstance().printPreview(ren);
						}
					}
					for (int i = 0; i < selectedRows.length; i++) {
						wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
						ExceptionHandler.addToLog("\nF2 print WOSC: setting updateWOPrinted="+ updateWOPrinted
                                                      + ", WO.NUMBER="+wo.getWorkOrderNumber()
                                                      + ", WO.origin="+wo.getOrigin()
                                                      + ", WO.Printed="+wo.isWorkOrderPrinted());
    					isSalesNote = (wo.getOrigin()==6);
    					isWOPrinted = wo.isWorkOrderPrinted();
    					// Setting 2 asks once for each selected row not yet printed. Origin 6 rows
    					// are never updated here, only flagged through setPrint, so their update
    					// waits until the sales report is shown.
    					if(updateWOPrinted==2 && !isWOPrinted){
                            // confirmation to set WO printed as well
                            int nRet = JOptionPane.showConfirmDialog(this,
					                           		res.getString("msgMarkPrinted"),
						                           	res.getString("msgConfirmation"),
						                           	JOptionPane.YES_NO_OPTION);

                            if (nRet == JOptionPane.YES_OPTION) {
                                if(!isSalesNote){
                                    updateWO(wo, isWOPrinted);
                                }
                                setPrint = true;
                            }
                    }



    				// Setting 1 marks rows without asking. isWOPrinted was read above, so updateWO
    				// gets the state from before any change made in this pass.
    				if(updateWOPrinted==1 && !wo.isWorkOrderPrinted()){
                        if(!isSalesNote){
                            updateWO(wo, isWOPrinted);
                        }
                        setPrint = true;
	    			}

				}

				// The engine is replaced, so the work order parameters set earlier do not carry
				// over. Language and plant are set again below.
				if(hasTrade){
					ren = new ReportEngineNew("SalesOrder.rpt");
				}else{
					ren = new ReportEngineNew("SalesNote.rpt");
				}
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

				parameters = new ArrayList();
				rp = null;
				for (int i = 0; i < selectedRows.length; i++) {
					wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));

					// Only origin 6 rows go on the sales report, whichever report file was chosen
					// above.
					if(wo.getOrigin()==6){
						rp = new ReportParam(wo.getID());
						parameters.add(rp);
					}
				}
				if(parameters.size() > 0 ){
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

					PrintingEngineManager.getInstance().printPreview(ren);
				}
                // One accepted row is enough to set setPrint. After that, every selected origin 6
                // row is updated, including rows whose prompt was declined or that were already
                // printed.
                if(setPrint) {
				  	for (int i = 0; i < selectedRows.length; i++) {
						wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
						if(wo.getOrigin()==6) {
						  isWOPrinted = wo.isWorkOrderPrinted();
						  updateWO(wo, isWOPrinted);
					    }
					 }
   				}

			}catch(Exception e){
                        ExceptionHandler.handle(e);
			}
		}

	}

}
