/*
 * Shows pick lists in a table and lets the user view, print, cancel or complete, confirm, scan or
 * assign a selected list to a mobile device. Rows are loaded through the stock-room manager using
 * criteria copied from the parent JPickListStatusControl form. The status, type, stockroom, area,
 * date and rbAll fields hold the last applied selection, which is compared with new input to
 * decide whether a reload is needed. Each selection change re-runs refreshButtons, which enables
 * actions only for exactly one selected row. Before one of the confirm, view, scan or
 * device-assignment dialogs opens, the others are torn down, and the applyPressed flag picks which
 * data-entry dialog gets built.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockRoom;
import obvatia.forms.MainFrame;
import obvatia.forms.scan.PickingScanDialog;
import obvatia.forms.scan.PickingScanForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table panel that also listens to its own row selection, so the toolbar follows the selected
 * pick list.
 */
public class PickListStatusControlTable extends JABSTablePanel implements
		ListSelectionListener {

	/**
	 * getButtonsToolBarSpecial loads this bundle again itself before it reads any button text.
	 */
	private transient ABSResourceBundle res;
	/**
	 * Created in getButtonsToolBarSpecial. btnAssignToPDA is created only when hasPickingAssistant
	 * is true and otherwise stays null, which is why every use of it is guarded by that same flag.
	 */
	JABSButton btnPrintPickList;
	JABSButton btnAssignToPDA;
	JABSButton btnConfirm;
	JABSButton btnScan;
	JABSButton btnCancel;
	
	/**
	 * Created on the first device assignment and reused after that; actionDestroy(boolean)
	 * disposes it.
	 */
	private AssignOptimizedPickListToPDADlg assignToPDADlg;
	
	/**
	 * The last applied selection. It is written by setSelectionValues and setPreviousSelection and
	 * read by isSelectionChanged.
	 */
	boolean bStatusNew, bPickingInProgress, bPickingCompleted, bIssueInProgress, bIssueCompleted, bCancelled;
	boolean bManual, bRouteBased, bOptimized, rbAll;
	
	StockRoom sr;
	String area;
	
	Date dateFrom, dateTo;

	/**
	 * True only while the Confirm button handler runs, so createDataEntryDialog, reached through
	 * openDialogFromExistingRow, builds a ConfirmPickingDialog instead of the plain view dialog.
	 */
	private boolean applyPressed = false; // for tracking which button is
											// pressed
	
	private boolean hasPickingAssistant;
	/**
	 * Kept so that every other action can destroy and dispose it before it opens its own dialog.
	 */
	private ConfirmPickingDialog confirmDialog;
	protected AbstractAction actionScanPicking = null;
	protected PickingScanDialog pickingScanDlg;

    /**
     * Integer setting. The Scan button can be enabled only while it is 0, and it stays 0 if
     * reading the setting fails.
     */
    private int confirmPickNoScan;

	/**
	 * Calls the module and setting checks on the application server once, then relabels the Modify
	 * button and wires selection events to refreshButtons.
	 */
	public PickListStatusControlTable(JABSPresentationObject parentDataEntryForm) {

		super(false, 98, false, true, false, true);
		setNoRemoteDataContainer(true);

		setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);

		res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

		this.setTitle(res.getString("txtPickLists"));

		// check if system has module PickingAssistant
		try {
			// If this check throws, the exception is handled and hasPickingAssistant keeps its
			// previous value.
			hasPickingAssistant = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PICKINGASSISTANT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// only confirm picked items from stock ?
        confirmPickNoScan = 0;
        try {
            confirmPickNoScan = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMPICKNOSCAN");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        
        
		// The inherited Modify button becomes a View action. Because applyPressed is false at that
		// time, it opens a PickListDialog.
		btnModify.setText(res.getString("btnView_Text"));
		btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/details.gif"));
		btnModify.setABSText();
		
		// Multiple rows may be selected, but refreshButtons enables the actions only when exactly
		// one row is selected.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * populate(null) goes through populate(sc, true), so the null is replaced by the parent form's
	 * criteria.
	 */
	public void actionsAfterShowColumns() {
		populate(null);
	}

	/**
	 * When loadParentSelections is true, the criteria passed in are replaced by a copy of the
	 * parent's non-null conditions, and the table is cleared if the parent gives none. The
	 * resulting criteria are recorded with setSelectionValues and then handed to the superclass
	 * load.
	 */
	public void populate(SelectionCriteria sc, boolean loadParentSelections) {
		
		// Brings the buttons in line with the current selection before the rows are reloaded.
		refreshToolbar();

		if (loadParentSelections) {
			SelectionCriteria parentSc = null;
			if (getParentPresentationObject() != null
					&& ((getParentPresentationObject() instanceof JPickListStatusControl))) {
				parentSc = ((JPickListStatusControl) getParentPresentationObject())
						.getSelectionCriteriaFromFields();
			}

			// The parent's changed flag is reset on every parent-driven load, including the early
			// return below.
			getParentPresentationObject().setSomethingChanged(false);
			
			// With no criteria from the parent, the table is emptied and no server query is made.
			if (parentSc == null) {
				this.clearTable();
				return;
			} else {
				if (parentSc.getConditions() != null
						&& parentSc.getConditions().size() > 0) {

					// A new criteria object receives the parent's conditions one by one, with null
					// entries skipped.
					sc = new SelectionCriteria();

					SelectionCriteria.ConditionObject co = null;
					Iterator it = parentSc.getConditions().iterator();
					while (it.hasNext()) {
						co = (SelectionCriteria.ConditionObject) it.next();
						if (co != null) {
							sc.addCondition(co);
						}
					}
				}
			}
		}

		// Records the flags, dates, area, stockroom and rbAll of this selection so a later
		// isSelectionChanged compares against it.
		setSelectionValues(sc);
		super.populate(sc);
	}

	/**
	 * Disposes any open confirm or scan dialog first, then builds a view dialog or, while
	 * applyPressed is set, a confirm dialog. The confirm dialog opens its COM ports here and
	 * closes them again in actionsBeforeClosing.
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		
		if (confirmDialog != null) {
			confirmDialog.actionDestroy();
			confirmDialog.dispose();
			confirmDialog = null;
		}
		
		if (pickingScanDlg != null) {
			pickingScanDlg.actionDestroy();
			pickingScanDlg.dispose();
		    pickingScanDlg = null;
		}
		
		if (!applyPressed) {
			return new PickListDialog(this.getAccessLevel(), this.tableModel);
		} else {
			confirmDialog =  new ConfirmPickingDialog(this.getAccessLevel(), this.tableModel);
			confirmDialog.openCOMPorts();
		
			return confirmDialog;
		}
		
	}

	/**
	 * Every plain populate call reads the parent form's criteria.
	 */
	@Override
	public void populate(SelectionCriteria sc) {
		populate(sc, true);
	}

	public void deleteRecord(long id) throws Exception {
	}

	/**
	 * With one selected row, View, Print and the general print button are enabled. Cancel requires
	 * status code "10" or "20". Confirm also requires that no mobile device is set. Scan further
	 * requires confirmPickNoScan 0. Assign to PDA requires type 2. Example: a type-2 list with
	 * status "20", no device and the setting at 0 enables every button. The same list with a
	 * device enables Cancel but not Confirm or Scan.
	 */
	public void refreshButtons() {
		int[] selectedRows = table.getSelectedRows();
		if (selectedRows.length == 1) {
			PickList pickList = (PickList) tableModel
					.getObjectAt(table.convertViewRowToModelRow(selectedRows[0]));
			btnModify.setEnabled(true);
			btnPrintPickList.setEnabled(true);
			if (hasPickingAssistant) {
				// Only type-2 pick lists in status "10" or "20" can be assigned to a device.
				btnAssignToPDA.setEnabled(pickList.getPickListType() == 2 
						&& ((pickList.getStatus().getCode().equals("10")) || (pickList.getStatus().getCode().equals("20"))));
			}
			btnCancel.setEnabled((pickList.getStatus().getCode().equals("10"))
					|| (pickList.getStatus().getCode().equals("20")));
			btnConfirm.setEnabled(((pickList.getStatus().getCode().equals("10")) || (pickList
					.getStatus().getCode().equals("20"))) && pickList.getMobileDevice() == null);
		    btnScan.setEnabled((this.confirmPickNoScan == 0 )&& ((pickList.getStatus().getCode().equals("10")) || (pickList
                    .getStatus().getCode().equals("20"))) && pickList.getMobileDevice() == null);
		    btnPrint.setEnabled(true);
		} else {
			btnModify.setEnabled(false);
			btnPrintPickList.setEnabled(false);
			if (hasPickingAssistant) {
				btnAssignToPDA.setEnabled(false);
			}
			btnCancel.setEnabled(false);
			btnConfirm.setEnabled(false);
			btnScan.setEnabled(false);
			btnPrint.setEnabled(false);
		}

	}

	/**
	 * Refreshes the toolbar and the state of the buttons based on the
	 * selected rows
	 */
	@Override
	protected void refreshToolbar() {
		super.refreshToolbar();
		refreshButtons();
	}
	
	/**
	 * Runs on every selection event, including those sent while the user is still adjusting the
	 * selection.
	 */
	public void valueChanged(ListSelectionEvent e) {
		refreshButtons();
	}
	
	/**
	 * Null criteria become an empty SelectionCriteria. These are recorded through
	 * setSelectionValues before the stock-room manager returns the matching pick lists.
	 */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		if(sc == null){
			sc = new SelectionCriteria();
		}
		setSelectionValues(sc);
		return ProxyAppServer.getInstance().getStockRoomMgr().getDynamicPickListCollection(sc);
	}

	/**
	 * Called with the form's current values. If the parent validates and the values differ from
	 * the stored selection, the table reloads and the stored selection is refreshed from the
	 * parent fields. If the parent does not validate, the table is cleared and the load-more and
	 * load-all buttons are disabled. A valid but unchanged selection does nothing.
	 */
	public void populate(boolean statusNew,
			boolean statusPickingInProgress, boolean statusPickingCompleted,
			boolean statusIssueInProgress, boolean statusIssueCompleted,
			boolean statusCancelled, boolean statusManual,
			boolean statusRouteBased, boolean statusOptimized,
			StockRoom newStockroom, String newArea, Date newDateFrom, Date newDateTo, boolean rbAll) {

		// if the selection is changed...
		if(((JPickListStatusControl)getParentPresentationObject()).validateObject() && isSelectionChanged(statusNew,
				statusPickingInProgress, statusPickingCompleted,
				statusIssueInProgress, statusIssueCompleted, statusCancelled,
				statusManual, statusRouteBased, statusOptimized,
				newStockroom, newArea, newDateFrom, newDateTo, rbAll)) {
			populate();
			setSelectionValues(((JPickListStatusControl)getParentPresentationObject()).getSelectionCriteriaFromFields());
		} else if(!((JPickListStatusControl)getParentPresentationObject()).validateObject()) {
			//if the selection is not valid...
			clearTable();
			btnLoadMore.setEnabled(false);
			btnLoadAll.setEnabled(false);
			setSelectionValues(((JPickListStatusControl)getParentPresentationObject()).getSelectionCriteriaFromFields());
		}
	}
	
	/**
	 * The model supplies the PickList rows that refreshButtons and the actions cast from
	 * getObjectAt.
	 */
	protected IABSTableModel initTableModel() {
		return new PickListStatusControlTableModel();
	}

	/**
	 * Twelve columns mapped to model indexes 0 to 11. Each is 90 pixels wide except the last,
	 * which is 100.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();

		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 90));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(3, 90));
		tcm.addColumn(new TableColumn(4, 90));
		tcm.addColumn(new TableColumn(5, 90));
		tcm.addColumn(new TableColumn(6, 90));
		tcm.addColumn(new TableColumn(7, 90));
		tcm.addColumn(new TableColumn(8, 90));
		tcm.addColumn(new TableColumn(9, 90));
		tcm.addColumn(new TableColumn(10, 90));
		tcm.addColumn(new TableColumn(11, 100));
		
		return tcm;
	}

	/* Inner Dialog */
	private class PickListDialog extends JDataEntryDialog {
		PickListDialog(int accessLevel, IABSTableModel myModel) throws Exception {
			super(accessLevel, myModel);
			this.setTitle(res.getString("titlePickList"));
			this.setTitleForm(res.getString("titlePickList"));

			Dimension screenSize = Toolkit.getDefaultToolkit()
					.getScreenSize();
			double screenWidth = screenSize.getWidth();

			if (screenWidth > 800) {
				setSize(1000, 600);
				setLocationRelativeTo(null);
			}
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			return new JPickList(true);
		}
	}
	
	/* Inner Dialog */
    private class ConfirmPickingDialog extends JDataEntryDialog {
        ConfirmPickingDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel);
            this.setTitle(res.getString("titleConfirmPickedItemsFromStock"));
            this.setTitleForm(res.getString("titleConfirmPickedItemsFromStock"));
            
            Dimension screenSize = Toolkit.getDefaultToolkit()
                    .getScreenSize();
            double screenWidth = screenSize.getWidth();

            if (screenWidth > 800) {
                setSize(1020, 600);
                setLocationRelativeTo(null);
            } 
        }

        @Override
        protected void updatePresentationObject(int modelIndex) throws Exception{
            absPresentationObject.setCurrentObject((PersistentObject) tableModel.getObjectAt(modelIndex));
        }
        
        /**
         * Gives access to the inherited update that the override above bypasses.
         */
        protected void callSuperUpdatePresentationObject(int modelIndex) throws Exception{
         super.updatePresentationObject(modelIndex);   
        }

        @Override
        public void refreshToolbar(int accessLevel) {
            // Nothing can be hidden until the toolbar exists.
            if (toolBar == null) 
                return;

            btnSave.setVisible(false);
            btnCancel.setVisible(false);
            btnExit.setVisible(true);
            btnNext.setVisible(false);
            btnLast.setVisible(false);
            btnPrevious.setVisible(false);
            btnFirst.setVisible(false);

            toolBar.repaint();
        }

        @Override
        protected JABSPresentationObject createPresentationObject() {
            // The presentation object is linked back to this dialog and to the outer table, and it
            // is marked as a subdialog.
            JConfirmPicking dlg = new JConfirmPicking();
            dlg.setParentPresentationObject(this);
            dlg.setParentDataTable(PickListStatusControlTable.this);
            dlg.isSubdialog = true;
            return dlg;
        }
        
        /**
         * Acts only if the presentation object and its ID-code panel both exist.
         */
        public void closeCOMPorts() {
            if (absPresentationObject != null && ((JConfirmPicking)absPresentationObject).panelAssignIDCode != null) {
                ((JConfirmPicking)absPresentationObject).panelAssignIDCode.closeCOMPorts();
            }
        }
        
        /**
         * The devices panel is hidden while the ports open. It is then removed from the title
         * label and added again on the east side, so it is never added twice, and is shown once
         * more.
         */
        public void openCOMPorts() {
            if (absPresentationObject != null && ((JConfirmPicking)absPresentationObject).panelAssignIDCode != null) {
                ((JConfirmPicking)absPresentationObject).showCOMDevicesPanel(false);
                ((JConfirmPicking)absPresentationObject).panelAssignIDCode.openCOMPorts();
                
                if (titleLabel != null) {
                    titleLabel.remove(((JConfirmPicking)absPresentationObject).getCOMDevicesPanel());
                    titleLabel.add(((JConfirmPicking)absPresentationObject).getCOMDevicesPanel(), BorderLayout.EAST);
                }
                ((JConfirmPicking)absPresentationObject).showCOMDevicesPanel(true);
            }
        }
        
        /**
         * Returning true lets the close go ahead after the ports are released.
         */
        public boolean actionsBeforeClosing(){
            closeCOMPorts();
            return true;
        }
        
    }


	/**
	 * Builds the extra toolbar buttons in this order: print, assign to PDA (only with the module),
	 * cancel, confirm, scan. The module check is repeated here, so this result decides whether
	 * btnAssignToPDA exists at all.
	 */
	protected ArrayList getButtonsToolBarSpecial() {

		res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

		ArrayList listToolBar = new ArrayList();

		try {
			hasPickingAssistant = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PICKINGASSISTANT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		btnPrintPickList = new JABSButton(true);
		btnPrintPickList.setText(res.getString("btnPrintPickList_Text"));
		btnPrintPickList.setTABTraverseable(false);
		btnPrintPickList.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/printinvoice.gif"));
		btnPrintPickList.setToolTipText(res.getString("btnPrintPickList_Text"));
		btnPrintPickList.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				actionPrint();
			}
		});

		if (hasPickingAssistant) {
			btnAssignToPDA = new JABSButton(true);
			btnAssignToPDA.setText(res.getString("btnAssignToPDA"));
			btnAssignToPDA.setTABTraverseable(false);
			btnAssignToPDA.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/mobiledevice4.gif"));
			btnAssignToPDA.setToolTipText(res.getString("btnAssignToPDA"));
			btnAssignToPDA.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					assignToPDA();
				}
			});
		}
		
		btnCancel = new JABSButton(true);
		btnCancel.setText(res.getString("btnCancel_Text"));
		btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Cancel.gif"));
		btnCancel.setABSText();
		
		btnCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});

		btnConfirm = new JABSButton(true);
		btnConfirm.setText(res.getString("btnConfirm"));
		btnConfirm.setTABTraverseable(false);
		btnConfirm.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Complete.gif"));
		btnConfirm.setToolTipText(res.getString("btnConfirm"));

		btnConfirm.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Must be set before openDialogFromExistingRow, because createDataEntryDialog
				// reads it to choose the confirm dialog.
				applyPressed = true;

				// Dropping the cached dialog forces a new one of the kind applyPressed selects.
				if (dataEntryDialog != null) {
					dataEntryDialog.actionDestroy();
					dataEntryDialog = null;
				} 
				try {
					PickListStatusControlTable.this
							.setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Access level 0 opens the row in mode 2; any other level uses mode 3.
					int mode = (PickListStatusControlTable.this
							.getAccessLevel() == 0) ? 2 : 3;
					openDialogFromExistingRow(mode);
				} catch (Exception ex) {
					ExceptionHandler.handleWithDialog(ex, ex.toString(),
							PickListStatusControlTable.this.getParentFrame());
				} finally {
					PickListStatusControlTable.this.setCursor(Cursor
							.getDefaultCursor());
				}
			
				// Reached after a caught failure too, so a later View opens the plain dialog
				// again.
				applyPressed = false;
			}
		});

		// Dropping any cached dialog here means a previous confirm dialog is not reused when the
		// list is only viewed.
		btnModify.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (dataEntryDialog != null) {
					dataEntryDialog.actionDestroy();
					dataEntryDialog = null;
				} 

			}
		});

		btnScan = new JABSButton(true);
        btnScan.setText(res.getString("btnScan"));
        btnScan.setTABTraverseable(false);
        btnScan.setIcon(ABSIconProvider.getInstance().getImageIcon(
                "/obvatia/icons/outscan.gif"));
        btnScan.setToolTipText(res.getString("btnScan"));

        btnScan.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                actionPickingScan();
            }
        });
		
		listToolBar.add(btnPrintPickList);
		if (hasPickingAssistant) {
			listToolBar.add(btnAssignToPDA);
		}
		listToolBar.add(btnCancel);
		listToolBar.add(btnConfirm);
		listToolBar.add(btnScan);
		
		return listToolBar;
	}

	/**
	 * Closes the confirm, view and scan dialogs. It then reuses or creates the assignment dialog
	 * and fills it with the selected list's ID. The list is read from selectedRows[0], so a row
	 * must be selected; the button is enabled only with exactly one.
	 */
	public void assignToPDA() {
		
		if (confirmDialog != null) {
			confirmDialog.actionDestroy();
			confirmDialog.dispose();
			confirmDialog = null;
		}

		if (dataEntryDialog != null) {
			dataEntryDialog.actionDestroy();
			dataEntryDialog = null;
		}
		
		if (pickingScanDlg != null) {
			pickingScanDlg.actionDestroy();
			pickingScanDlg.dispose();
		    pickingScanDlg = null;
		}
	    
		if (assignToPDADlg == null) {
		    assignToPDADlg = new AssignOptimizedPickListToPDADlg(getParentFrame(), res
		            .getString("titleAssignToPDA"), true, this);
		}
		
		int[] selectedRows = table.getSelectedRows();
		PickList pickList = (PickList) tableModel.getObjectAt(table
				.convertViewRowToModelRow(selectedRows[0]));
		
		assignToPDADlg.fillValues(pickList.getID());
		assignToPDADlg.setVisible(true);
	}
	
	/**
	 * A list whose mobile device has an ID above 0 cannot be cancelled, and the error names the
	 * device code. Otherwise the user confirms and the server updates the list, after which the
	 * table reloads even if the update failed.
	 */
	public void actionCancel() {
		
		int[] selectedRows = table.getSelectedRows();
		PickList pickList = (PickList) tableModel.getObjectAt(table
				.convertViewRowToModelRow(selectedRows[0]));
		
		if(pickList.getMobileDevice()!=null && pickList.getMobileDevice().getID() > 0) {
			String message = res.getString("msgPickListBeingProcessed") + " " + pickList.getMobileDevice().getCode() + ". " +
						res.getString("msgCancellationNotAllowed");
			JOptionPane.showMessageDialog(this, message, res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Status "10" asks the cancel question and any other status asks the complete question.
		// Both lead to the same server call. YES_OPTION and OK_OPTION share the value 0, so
		// answering Yes proceeds.
		if(pickList.getStatus().getCode().equals("10")) {
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this,
				res.getString("msgAre_you_sure_you_want_to_Cancel_this_picklist"), 
				res.getString("msgConfirmation"), 
				JOptionPane.YES_NO_OPTION)) 
				return;
		} else {
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this,
					res.getString("msgAre_you_sure_you_want_to_Complete_this_picklist"),
					res.getString("msgConfirmation"),
					JOptionPane.YES_NO_OPTION)) 
					return;
		}

		try {
			ProxyAppServer.getInstance().getStockRoomMgr().updatePickListAfterCancel(pickList.getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		populate();
	}
	
	/**
	 * Prints the selected list with a report chosen by its type: 1 uses the stockroom pick-list
	 * report, 2 the optimized report and 4 the truck load list. The single stored report parameter
	 * is the work-order number for type 1 and the list ID otherwise. Its run ID is passed to the
	 * report with the language code and plant name.
	 */
	public void actionPrint() {
		
		String UNIQUE_STOCKROOM_PICKLIST  = "UniqueStockroomItemPickList.rpt";
		String OPTIMIZED_PICKLIST  = "OptimizedPickList.rpt";
		String UNIQUE_TRUCK_LOAD_LIST  = "UniqueTruckLoadList.rpt";
		try {				
			int[] selectedRows = table.getSelectedRows();
			PickList pickList = (PickList) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[0]));
				
			Language language = null;
			// The user's language is used when it translates descriptions; otherwise the plant
			// language is used. Either one is then reloaded from the server by ID before its code
			// is read.
			if (ABSSettings.getCurrentLanguage()
					.isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings
						.getCurrentBusinessUnit().getPlant()
						.getLanguage();
			}
			language = (Language) ProxyAppServer
					.getInstance().getCustomerMgr()
					.genericLoad(language.getID(),
							Language.class);
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(pickList.getPickListType() == 1 ? 
					ProxyAppServer.getInstance().getStockRoomMgr().getWONumberForPL(pickList.getID()) : pickList.getID());
			parameters.add(rp);
			
			long reportRunID = ProxyAppServer
					.getInstance().getApplicationAccessMgr()
					.createReportParams(parameters);
			
		
			ReportEngineNew ren = null;
			if(pickList.getPickListType() == 1) {
				String paramShowArea = "False";
				ren = new ReportEngineNew(UNIQUE_STOCKROOM_PICKLIST);
				ren.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}",String.valueOf(true));
				
				try {
					// The area column is shown only when the setting equals 1. Any error reading
					// it leaves "False".
					paramShowArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA") == 1
									? "True" : "False";
				} catch (Exception ex) {
					paramShowArea = "False";
				}
				ren.setParameter("{?PARAM_SHOW_AREA}", paramShowArea);
				
			} else if(pickList.getPickListType() == 2) {
				ren = new ReportEngineNew(OPTIMIZED_PICKLIST);
				ren.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}",String.valueOf(true));
				
			} else if(pickList.getPickListType() == 4) {
				ren = new ReportEngineNew(UNIQUE_TRUCK_LOAD_LIST);
				String paramShowArea = "False";
				try {
					paramShowArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA") == 1
									? "True" : "False";
				} catch (Exception ex) {
					paramShowArea = "False";
				}
				ren.setParameter("{?PARAM_SHOW_AREA}", paramShowArea);
			}
			
			ren.setParameter("{?PARAM_LANGUAGECODE}",
					language.getCode());
			ren.setParameter("{?PARAM_REPORT_RUN_ID}",
					String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_PLANT}", ABSSettings
					.getCurrentBusinessUnit().getPlant().getName());

			PrintingEngineManager.getInstance().doPrintConfigured(ren,
					ren.getReportFileName(), 0,
					"PickListStatusControl", true, 0,
					ABSSettings.getWorkstationSettings());

		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Stores the given filter values as the last applied selection, so the next isSelectionChanged
	 * compares against them.
	 */
	public void setPreviousSelection(boolean statusNew,
			boolean statusPickingInProgress, boolean statusPickingCompleted,
			boolean statusIssueInProgress, boolean statusIssueCompleted,
			boolean statusCancelled, boolean statusManual,
			boolean statusRouteBased, boolean statusOptimized,
			StockRoom newStockroom, String newArea, Date newDateFrom, Date newDateTo) {
		
		bStatusNew = statusNew;
		bPickingInProgress = statusPickingInProgress;
		bPickingCompleted = statusPickingCompleted;
		bIssueInProgress = statusIssueInProgress;
		bIssueCompleted = statusIssueCompleted;
		bCancelled = statusCancelled;
		
		bManual = statusManual;
		bRouteBased = statusRouteBased;
		bOptimized = statusOptimized;
		
		sr = newStockroom;
		area = newArea;
		
		dateFrom = newDateFrom;
		dateTo = newDateTo;
	}
	
	/**
	 * Returns true as soon as exactly one side of the area is null, or, when rbAll is false, when
	 * a date differs. Otherwise it returns false only if every flag, the stockroom, the area and
	 * rbAll match. area.equals is reached only with a non-null area, because the first check has
	 * already handled a single null. Example: stored area "A" and new area "A", with everything
	 * else equal, gives false.
	 */
	public boolean isSelectionChanged(boolean statusNew,
			boolean statusPickingInProgress, boolean statusPickingCompleted,
			boolean statusIssueInProgress, boolean statusIssueCompleted,
			boolean statusCancelled, boolean statusManual,
			boolean statusRouteBased, boolean statusOptimized,
			StockRoom newStockroom, String newArea, Date newDateFrom, Date newDateTo, boolean rbAll) {
		
		if ((area == null && newArea != null) || (area != null && newArea == null)) 
			return true;
		
		if(!rbAll){
			if (dateFrom != newDateFrom || dateTo != newDateTo ) 
				return true;
		}
		
		if ((bStatusNew == statusNew) && (bPickingInProgress == statusPickingInProgress) && (bPickingCompleted == statusPickingCompleted) &&
			(bIssueInProgress == statusIssueInProgress) && (bIssueCompleted == statusIssueCompleted) && (bCancelled == statusCancelled) &&
			(bManual == statusManual) && (bRouteBased == statusRouteBased) &&(bOptimized == statusOptimized) && 
			(sr == newStockroom) && (((area == null && newArea == null) || area.equals(newArea))) &&  (this.rbAll == rbAll))
			
			return false;
		
		return true;
	}
	
	/**
	 * Each status or type flag is read from a Boolean condition of that field name, and a missing
	 * condition means false. Dates, area, stockroom and rbAll are taken from the parent form's
	 * fields instead, so sc must not be null and the parent must be a JPickListStatusControl.
	 */
	public void setSelectionValues(SelectionCriteria sc) {
		
		SelectionCriteria.ConditionObject co = sc.getConditionForField("statusProposal");
		bStatusNew = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("statusPickingInProgress");
		bPickingInProgress = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("statusPickingCompleted");
		bPickingCompleted = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("statusIssueInProgress");
		bIssueInProgress = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("statusIssueCompleted");
		bIssueCompleted = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("statusCancelled");
		bCancelled = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("typeManual");
		bManual = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("typeRouteBased");
		bRouteBased = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		co = sc.getConditionForField("typeOptimized");
		bOptimized = co != null ?  ((Boolean)co.value).booleanValue() : false;
		
		dateFrom =  ((JPickListStatusControl)getParentPresentationObject()).txtDateFrom.getSQLDate();
		dateTo =  ((JPickListStatusControl)getParentPresentationObject()).txtDateTo.getSQLDate();
		
		// The area is recorded only when the combo exists and is filled; otherwise it becomes
		// null, which isSelectionChanged treats as "no area".
		if(((JPickListStatusControl)getParentPresentationObject()).cmbArea != null && ((JPickListStatusControl) getParentPresentationObject()).cmbArea.isFilled()) 
			area = (String) ((JPickListStatusControl)getParentPresentationObject()).cmbArea.getSelectedItem();
		else
			area = null;
		StockRoom sr = (StockRoom) ((JPickListStatusControl)getParentPresentationObject()).cmbStockroom.getSelectedItem();
		this.sr = sr;
		
		// rbAll is true exactly when the radio group's selected value is 1.
		rbAll = (((JPickListStatusControl)getParentPresentationObject()).rbAll.getSelectedValue() == 1);
		
	}
	
	/**
	 * Goes through the overload below, so the assignment dialog is disposed on every destroy.
	 */
	public boolean actionDestroy() {
        return actionDestroy(false);
    }
	
	/**
	 * Closes the confirm and view dialogs and hides any visible scan dialog. If PickingScanForm
	 * reports the system is not configured, it shows an error; otherwise it opens a new scan
	 * dialog for the selected list. Any exception is shown in an error dialog.
	 */
	private void actionPickingScan()  {
        try {
        	if (confirmDialog != null) {
    			confirmDialog.actionDestroy();
    			confirmDialog.dispose();
    			confirmDialog = null;
    		}

    		if (dataEntryDialog != null) {
    			dataEntryDialog.actionDestroy();
    			dataEntryDialog = null;
    		}
    		
    		if (pickingScanDlg != null && pickingScanDlg.isVisible()) {
    			pickingScanDlg.setVisible(false);
    			pickingScanDlg.dispose();

    		}
    		
            if (!PickingScanForm.isSystemConfigured()) {
                String msg = res.getString("msgNoValidReasonCode") + "\n"
                        + res.getString("msgContactSysAdm");
                JOptionPane.showMessageDialog(this, msg, res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                int[] selectedRows = table.getSelectedRows();
        		PickList pickList = (PickList) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[0]));
                
                // A new scan dialog is built on each call, owned by the main frame and placed
                // relative to the parent frame.
                pickingScanDlg = new PickingScanDialog(MainFrame.getInstance(), pickList, getAccessLevel());
                pickingScanDlg.setLocationRelativeTo(getParentFrame());
                pickingScanDlg.setVisible(true);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Error");
        }
    }

	/**
	 * Disposes the assignment dialog before the superclass tears down the rest of the panel.
	 */
	public boolean actionDestroy(boolean poolJPO) {
		
		if (assignToPDADlg != null) {
			assignToPDADlg.dispose();
			assignToPDADlg = null;
		}
		
		return super.actionDestroy(poolJPO);
	}
}
