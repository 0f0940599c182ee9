package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Status-control table for work orders. It reloads rows only when the filter differs from the last
 * one applied (or after an issue), and shows toolbar buttons according to the plant's enabled
 * modules.
 */
public class WorkOrdersStatusControlTable extends JABSTablePanel
implements ListSelectionListener, IWorkOrderIssuerParentTable {
	
	transient ABSResourceBundle res;
	
	JABSButton btnMarkAll;
	JABSButton btnUnMarkAll;
	JABSButton btnExportToAxapta;
	JABSButton btnPickOrder;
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
	protected JABSButton btnPrintContainerSticker;
	
	ArrayList selected;
	public boolean  useAxaptaWorkOrder;
	public boolean hasPrintPickOrder;
	public boolean hasPOSPLIT;

	public JABSOptionsComboBox cmbDateSelection;
	public JABSDateField txtDateFrom;
	public JABSDateField txtDateTo;
	private boolean custTable;
	private boolean poolTable;

	public JABSCustomerSearchField srfCustomer;

	SelectionCriteria saveSelectionCriteria;
	private boolean bstatusNew;
	private boolean bstatusInProgress;
	private boolean bstatusInProgressWithPriority;
	private boolean bstatusCompleted;
	private boolean bstatusCancelled;
	private PlantDepartment pld;
	private StockRoom sr;
	private Date dateFrom;
	private Date dateTo;
	private int dateSelection;
	private Customer customer;
	private int saveRowSelected = 0;

	boolean stockDelTable;
	private byte lastRetrieveDataOption = 0;
	private boolean isBDE = false;
	
	private transient WorkOrderIssuer workOrderIssuer = new WorkOrderIssuer(this, this);
	
	/**
	 * Compares the requested filter with the one stored by setPreviousSelection. Returns true when
	 * a reload is needed. A null stored plant department or stock room never counts as a change,
	 * and a null dateFrom is never compared. bPoolTable is accepted but not compared.
	 */
	private boolean isSelectionChanged(boolean statusNew,
			boolean statusInProgress, boolean statusInProgressWithPriority,
			boolean statusCompleted, boolean statusCancelled,
			PlantDepartment pld, StockRoom sr, boolean bCustTable,
			boolean bPoolTable, int dateSelection, Date dateFrom, Date dateTo,
			Customer customer, byte retrieveDataOption,long linkedToPO) {
		if (statusNew != this.bstatusNew
				|| this.bstatusInProgress != statusInProgress
				|| this.bstatusInProgressWithPriority != statusInProgressWithPriority
				|| this.bstatusCompleted != statusCompleted
				|| this.bstatusCancelled != statusCancelled
				|| (this.pld != null && !this.pld.equals(pld))
				|| (this.sr != null && !this.sr.equals(sr))
				|| this.dateSelection != dateSelection
				|| (dateFrom != null && ABSUtil.compareSQLDates(this.dateFrom,
						dateFrom) != 0)
				|| this.lastRetrieveDataOption != retrieveDataOption
				|| this.linkedToPO != linkedToPO) {
			return true;
		} else {
			// For the customer tab, a missing customer on either side always forces a reload. With
			// both present, a change is seen only while srfCustomer exists and the customer
			// numbers differ.
			if (bCustTable) {
				if (this.customer != null
						&& customer != null) {
					if (this.srfCustomer != null
							&& customer.getNumber() != this.customer.getNumber())
						return true;
				} else {
					return true;
				}
			} else {
				// Outside the customer tab the upper date bound is compared instead. A null dateTo
				// is treated as unchanged.
				if (dateTo != null
						&& ABSUtil.compareSQLDates(this.dateTo, dateTo) != 0)
					return true;
			}
			return false;
		}
	}

	@Override
	protected void refreshToolbar() {
		super.refreshToolbar();

		if (btnWorkOrder != null) {
			refreshButtons();
		}
	};

	public void populate(boolean statusNew, boolean statusInProgress,
			boolean statusInProgressWithPriority, boolean statusCompleted,
			boolean statusCancelled, PlantDepartment pld, StockRoom sr,
			boolean bCustTable, boolean bPoolTable, byte retieveDataOption) {
		populate(statusNew, statusInProgress, statusInProgressWithPriority,
				 statusCompleted, statusCancelled,  pld,  sr, bCustTable,
				 bPoolTable, retieveDataOption, 0);
	}

	public void populate(boolean statusNew, boolean statusInProgress,
			boolean statusInProgressWithPriority, boolean statusCompleted,
			boolean statusCancelled, PlantDepartment pld, StockRoom sr,
			boolean bCustTable, boolean bPoolTable, byte retieveDataOption,long linkedToPO) {
		populate(statusNew, statusInProgress, statusInProgressWithPriority,
				 statusCompleted, statusCancelled,  pld,  sr, bCustTable,
				 bPoolTable, retieveDataOption, linkedToPO, false);
	}
	
	/**
	 * Rebuilds the selection criteria and reloads the table, but only when the filter changed or a
	 * work order was issued since the last load. Otherwise it just restores the remembered row
	 * selection.
	 */
	public void populate(boolean statusNew, boolean statusInProgress,
			boolean statusInProgressWithPriority, boolean statusCompleted,
			boolean statusCancelled, PlantDepartment pld, StockRoom sr,
			boolean bCustTable, boolean bPoolTable, byte retieveDataOption, long linkedToPO, boolean bStockReplenishmentTable) {
		// The toolbar is refreshed before the early return, so button states follow the current
		// selection even when no reload happens.
		refreshToolbar();
		
		Date dateTo = null;
		Customer cust = null;
		// Only one of dateTo and the customer feeds the comparison. The customer tab filters by
		// customer, and the other tabs filter by date range.
		if (!bCustTable) {
			dateTo = txtDateTo.getSQLDate();
		} else {
			cust = srfCustomer == null ? null : srfCustomer
					.getSelectedCustomer();
		}

		if (isSelectionChanged(statusNew, statusInProgress,
				statusInProgressWithPriority, statusCompleted, statusCancelled,
				pld, sr, bCustTable, bPoolTable, cmbDateSelection
						.getSelectedOption(), txtDateFrom.getSQLDate(), dateTo,
				cust, retieveDataOption, linkedToPO) || workOrderIssuer.isIssued()) {
			// The new filter is stored before the reload so that the next call with the same
			// values takes the early-return path.
			setPreviousSelection(statusNew, statusInProgress,
					statusInProgressWithPriority, statusCompleted,
					statusCancelled, pld, sr,
					cmbDateSelection.getSelectedOption(), txtDateFrom
							.getSQLDate(), dateTo, cust, retieveDataOption, linkedToPO);
		} else {
			int row = table.getSelectedRow();
			// Row 0 is never restored here, because saveRowSelected only records rows above 0.
			if (saveRowSelected > 0 && row != saveRowSelected) {
				table.setRowSelectionInterval(saveRowSelected, saveRowSelected);
			}
			return;
		}

		custTable = bCustTable;
		poolTable = bPoolTable;
		// The tab flags are set before the criteria and parent lookups below, which branch on
		// them.
		stockReplenishmentTable = bStockReplenishmentTable;
		
		// A fresh criteria object is built, so conditions from the previous filter cannot leak
		// into this one.
		saveSelectionCriteria = new SelectionCriteria();

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statusnew", 1, new Boolean(
						statusNew), 9);
		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statusinprogress", 1,
				new Boolean(statusInProgress), 9);

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statuswithpriority", 1,
				new Boolean(statusInProgressWithPriority),
				9);

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statuscomplete", 1, new Boolean(
						statusCompleted), 9);

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statuscancelled", 1, new Boolean(
						statusCancelled), 9);

		// The "<All>" entry means no restriction, so no plant department condition is added.
		if (pld != null && !pld.getCode().equals("<All>"))
			saveSelectionCriteria.addConditionWithDeletePrevious(
					"plantdeptcode", 1, new Long(pld
							.getID()), 9);

		if (sr != null && !sr.getCode().equals("<All>"))
			saveSelectionCriteria.addConditionWithDeletePrevious(
					"stockroomsel", 1, new Long(sr
							.getID()), 9);

		// linkedToPO defaults to -1, so this condition is added only for a real PO number.
		if(linkedToPO>0)
			saveSelectionCriteria.addCondition(
					"PONumber", 1, linkedToPO, 9);

		// save the current selected row
		int row = table.getSelectedRow();

		// Date option 1 is hidden on non-customer tabs whenever cancelled or completed orders are
		// included. It is always shown on the customer tab.
		if (!custTable) {
			cmbDateSelection.setOptionVisible(1,
					!(statusCancelled || statusCompleted));
		} else {
			cmbDateSelection.setOptionVisible(1, true);
		}

		setRB();

		populate(getSelectionCriteriaFromDB());

		JWorkOrderStatusControl parent = (JWorkOrderStatusControl) getParentPresentationObject();
		
		// The parent's tab keeps its existing criteria if it has any. Only an empty one is filled
		// from the just-loaded criteria.
		if(custTable) {
			SelectionCriteria saveSelectionCriteriaCustomer = parent.customerGarmTable.currentSelectionCriteria; 
			parent.customerGarmTable.currentSelectionCriteria =  (saveSelectionCriteriaCustomer!=null) ? saveSelectionCriteriaCustomer : getSelectionCriteriaFromDB();
		} else if (poolTable) {
			SelectionCriteria saveSelectionCriteriaPool = parent.poolTable.currentSelectionCriteria; 
			parent.poolTable.currentSelectionCriteria =  (saveSelectionCriteriaPool!=null) ? saveSelectionCriteriaPool : getSelectionCriteriaFromDB();
		} else if (stockDelTable) {
			SelectionCriteria saveSelectionCriteriaStockDelivery = parent.stockDeliveryTable.currentSelectionCriteria;
			parent.stockDeliveryTable.currentSelectionCriteria =  (saveSelectionCriteriaStockDelivery!=null) ? saveSelectionCriteriaStockDelivery : getSelectionCriteriaFromDB();
		} else if (stockReplenishmentTable) {
		    SelectionCriteria saveSelectionCriteriaStockReplenishment = parent.stockReplenishmentTable.currentSelectionCriteria;
			parent.stockReplenishmentTable.currentSelectionCriteria =  (saveSelectionCriteriaStockReplenishment!=null) ? saveSelectionCriteriaStockReplenishment : getSelectionCriteriaFromDB();
		} else {
			SelectionCriteria saveSelectionCriteriaAll = parent.allGarmTable.currentSelectionCriteria; 
			parent.allGarmTable.currentSelectionCriteria =  (saveSelectionCriteriaAll!=null) ? saveSelectionCriteriaAll : getSelectionCriteriaFromDB();
		}

		// The row saved before the reload is reselected by index, so after a reload it may point
		// to a different work order.
		table.setRowSelectionInterval(row, row);

		if(row > 0) {
			saveRowSelected = row;
		}
		// The issued flag is cleared after a successful reload, so the next unchanged filter skips
		// the reload again.
		workOrderIssuer.setIssued( false );
	};
	
	/**
	 * Builds the extra toolbar buttons. Mark/unmark are always present; the others depend on plant
	 * modules, the tab number and the database code.
	 */
	protected ArrayList getButtonsToolBarSpecial() {
		if (res == null) {
			res = ABSResourceBundle
					.getBundle("WorkOrderStatusControl_Res");
		}

		ArrayList listToolBar = new ArrayList();

		btnMarkAll = new JABSButton(true);
		btnMarkAll.setText(res.getString("btnMark_all"));
		btnMarkAll.setToolTipText(res.getString("btnMark_all_Ctrl_A_"));
		btnMarkAll.setTABTraverseable(false);
		btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/selectall.gif"));

		// Both the Ctrl+A binding and the button act only while no global update is running, so
		// the selection cannot change under an update.
		AbstractAction markAllAction = new AbstractAction("markall") {
			public void actionPerformed(ActionEvent e) {
				if (globalUpdateActionID == GobalUpdaterThread.DONE)
					actionMarkAll();
			}
		};
		btnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_A,
						InputEvent.CTRL_MASK, true), "markall");
		btnMarkAll.getActionMap().put(markAllAction.getValue(Action.NAME),
				markAllAction);
		btnMarkAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (globalUpdateActionID != GobalUpdaterThread.DONE)
					return;

				actionMarkAll();
			}
		});
		listToolBar.add(btnMarkAll);

		btnUnMarkAll = new JABSButton(true);
		btnUnMarkAll.setText(res.getString("btnUnmark_all"));
		btnUnMarkAll.setToolTipText(res.getString("btnUnmark_all_Ctrl_U_"));
		btnUnMarkAll.setTABTraverseable(false);
		btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/deselectall.gif"));

		AbstractAction unmarkAllAction = new AbstractAction("unmarkall") {
			public void actionPerformed(ActionEvent e) {
				if (globalUpdateActionID == GobalUpdaterThread.DONE)
					actionUnMarkAll();
			}
		};
		btnUnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_U,
						InputEvent.CTRL_MASK, true), "unmarkall");
		btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue(Action.NAME),
				unmarkAllAction);
		btnUnMarkAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (globalUpdateActionID != GobalUpdaterThread.DONE)
					return;

				actionUnMarkAll();
			}
		});
		listToolBar.add(btnUnMarkAll);

		// Both module flags start false, so a failed server lookup leaves the buttons hidden
		// instead of stopping the toolbar from being built.
		useAxaptaWorkOrder = false;
		hasPOSPLIT = false;
		try {
			useAxaptaWorkOrder = ProxyAppServer
					.getInstance().hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "AXAPTAWORKORDER");

			hasPOSPLIT = ProxyAppServer.getInstance()
								.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSPLIT");
			
		} catch (Exception e3) {
			ExceptionHandler.handle(e3);
		}

		btnExportToAxapta = new JABSButton(true);
		btnExportToAxapta.setText(res.getString("btnExportToAxapta"));
		btnExportToAxapta.setToolTipText(res.getString("btnExportToAxapta"));
		btnExportToAxapta.setTABTraverseable(false);
		btnExportToAxapta.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Export.gif"));

		btnExportToAxapta.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (globalUpdateActionID != GobalUpdaterThread.DONE)
					return;
				actionExportToAxapta();
			}
		});

		if (useAxaptaWorkOrder) {
			WorkOrderStatusControlTableModel model = (WorkOrderStatusControlTableModel) tableModel;
			// Tab number 6 gets no export, pick order or optimized pick list button.
			if (model.getTabNo() != 6) {
				listToolBar.add(btnExportToAxapta);
			}
		}

		hasPrintPickOrder = false;
		try {
			hasPrintPickOrder = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant()
							.getCode(), "PRINTPICKORDER");
		} catch (Exception e3) {
			ExceptionHandler.handle(e3);
		}

		if(hasPrintPickOrder) {
			WorkOrderStatusControlTableModel model = (WorkOrderStatusControlTableModel) tableModel;
			if (model.getTabNo() != 6) {
				btnPickOrder = new JABSButton(true);
				btnPickOrder.setText(res.getString("btnPickOrder_order"));
				btnPickOrder.setToolTipText(res
						.getString("btnPickOrder_order"));
				btnPickOrder.setTABTraverseable(false);
				btnPickOrder.setIcon(ABSIconProvider.getInstance()
						.getImageIcon("/obvatia/icons/Print.gif"));

				btnPickOrder.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
							// Unlike mark/unmark and export, this action is not blocked while a
							// global update runs.
							actionPrintPickOrder();
					}
				});
				listToolBar.add(btnPickOrder);
			}
		}
		
		try {
			hasAdvancedPicking = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant()
							.getCode(), "ADVANCEDPICKING");
		} catch (Exception e3) {
			ExceptionHandler.handle(e3);
		}
		
		if( hasAdvancedPicking ) {
			WorkOrderStatusControlTableModel model = (WorkOrderStatusControlTableModel) tableModel;
			if (model.getTabNo() != 6) {
				btnOptimizedPickList = new JABSButton( true );
				btnOptimizedPickList.setText( res.getString("btnOptimizedPickList") );
				btnOptimizedPickList.setToolTipText( res.getString("btnOptimizedPickList") );
				btnOptimizedPickList.setTABTraverseable( false );
				btnOptimizedPickList.setIcon(ABSIconProvider.getInstance()
		                .getImageIcon("/obvatia/icons/generatepackingnote.gif"));
				btnOptimizedPickList.addActionListener( new ActionListener() {
					public void actionPerformed( ActionEvent arg0 ) {
						actionOptimizedPickList();
					}
				});
				listToolBar.add(btnOptimizedPickList);
			}
		}
		
		try {
			// The container sticker button is shown only on the BDE database, and only when
			// isPrintContainerStickerAvailable also allows it.
			this.isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase( ProxyAppServer.getInstance().getDatabaseCode() );
		} catch( Exception e ) {
			ExceptionHandler.handle( e );
		}
		
		if( this.isBDE && this.isPrintContainerStickerAvailable()) {
			btnPrintContainerSticker = new JABSButton( true );
			btnPrintContainerSticker.setText( res.getString("btnPrintContainerSticker"));
			btnPrintContainerSticker.setToolTipText( res.getString("btnPrintContainerSticker"));
			btnPrintContainerSticker.setTABTraverseable(false);
			btnPrintContainerSticker.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/printcontainerlabel.gif" ));
			
			btnPrintContainerSticker.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent arg0 ) {
					actionPrintContainerSticker();
				}
			});
			listToolBar.add(btnPrintContainerSticker);
		}
		return listToolBar;
	}

	public void actionMarkAll() {
		// Selects every row. An empty table makes this interval run from 0 to -1.
		table.setRowSelectionInterval(0, tableModel.getRowCount() - 1);
		refreshButtons();
	}

	public void actionUnMarkAll() {
		// Unmark leaves row 0 selected, so a single-row selection always remains.
		table.setRowSelectionInterval(0, 0);
		refreshButtons();
	}

	public void actionExportToAxapta() {
		String exportDirAxapta = null;
		try {
			// Any answer other than Yes, including closing the dialog, cancels the export.
			if (0 != JOptionPane
					.showConfirmDialog(this, res
							.getString("msgAre_you_sure_you_want_to_Export"),
							res.getString("msgConfirmation"),
							JOptionPane.YES_NO_OPTION)) {
				return;
			}

			Object objexpDirAx = ProxyAppServer.getInstance().getSettingValue(
					ABSSettings.getCurrentBusinessUnit().getPlant(),
					"EXPDIRAXAPTA");
			// If the setting is missing, the exception is handled and exportDirAxapta stays null,
			// which leads to the error dialog below.
			exportDirAxapta = objexpDirAx.toString();
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		if (exportDirAxapta == null) {
			JOptionPane.showMessageDialog(this, res
					.getString("msgDefine_Export_Axapta_Dir"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			int[] selectedRows = table.getSelectedRows();

			selected = new ArrayList();
			ArrayList workorders = new ArrayList();
			// View rows are converted to model rows so that sorting does not pick the wrong work
			// orders. The selected IDs are kept in selected.
			for (int i = 0; i < selectedRows.length; i++) {
				WorkOrder wo = (WorkOrder) tableModel
						.getObjectAt(table
								.convertViewRowToModelRow(selectedRows[i]));
				workorders.add(wo);
				selected.add(wo.getID());
			}
			ExportWorkOrdersToAxapta exportWO = new ExportWorkOrdersToAxapta(this, workorders);
			// The export runs on its own thread via start, so this method returns before the
			// export finishes.
			exportWO.start();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		refreshButtons();
	}
	

	/**
	 * Disable all single row specific buttons
	 */
	@Override
	public void disableButtons() {
		btnWorkOrder.setEnabled(false);
		btnGarmentPickList.setEnabled(false);
		btnLabels.setEnabled(false);
		btnEmblemPickList.setEnabled(false);
		btnCancelled.setEnabled(false);
		btnPriority.setEnabled(false);
		btnShowPO.setEnabled(false);
		btnIssue.setEnabled(false);
		btnDetAvailability.setEnabled(false);
		btnRecalculate.setEnabled(false);
		btnAddToPickingPool.setEnabled( false );
		btnDelFromPickingPool.setEnabled( false );
	}

	/**
	 * -1 marks that no PO link has been applied yet, so the first call with 0 counts as a change.
	 */
	private long linkedToPO = -1;
	private boolean stockReplenishmentTable;
	JABSButton btnOptimizedPickList;
	JABSButton btnAddToPickingPool;
	JABSButton btnDelFromPickingPool;

	private boolean hasAdvancedPicking = false;

}
