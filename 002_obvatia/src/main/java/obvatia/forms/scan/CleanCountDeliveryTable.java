/*
 * Shows the clean-count deliveries for one distribution point and delivery date in an editable
 * grid, and saves changed quantities back through the delivery manager.
 * populate(DistributionPoint, Date) stores the point and date, then reloads rows via
 * getCollection, which picks one of two server queries using the flag read in initTableModel and
 * the four business-unit and plant-department ids set by the setters. Edits raise the
 * somethingChanged flag through propertyChange, which enables Save and Cancel. actionSave runs the
 * batch-job checks when a batch job is set, then sends only the rows with a valid delivered change
 * and reloads. The nested dialog edits one consumption point and reloads this grid after its own
 * save.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.BatchJob;
import obvatia.forms.MainFrame;
import obvatia.models.scan.CleanCountDeliveryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSSaveButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CleanCountDeliveryTable extends JABSTablePanel implements PropertyChangeListener
{
	/**
	 * Assigned only in getButtonsToolBarSpecial, so any use of it, including in the constructor,
	 * needs that method to have run first.
	 */
	private transient ABSResourceBundle res;
	private JABSButton btnCancel;
	private JABSButton btnSave;
	/**
	 * Dirty flag, raised by propertyChange and lowered after a successful save; it drives the
	 * enabled state of Save and Cancel.
	 */
	private boolean somethingChanged;
	private DistributionPoint distributionPoint;
	/**
	 * Normally set by populate(DistributionPoint, Date), but actionSave can replace it with a date
	 * picked by the user when the department is not in the batch job.
	 */
	private Date deliveryDate;
	/**
	 * May be null; when it is, actionSave skips every batch check and saves directly.
	 */
	private BatchJob batchJob;
	private JOutscanSortBatch2 outscanScreen;
	private boolean showAllInOutscanSortBatch;
	/**
	 * Passed to setNextRowWhenStopEdit in startEditing; false when the module lookup throws.
	 */
	private boolean hasInternalCalc;
	private long processingBusinessUnitId;
	private long internalBusinessUnitId;
	private long processingPlantDepartmentId;
	private long internalPlantDepartmentId;

	public CleanCountDeliveryTable(BatchJob batchJob)
	{
		super(false,97);
		// Relies on res having been assigned by getButtonsToolBarSpecial before this line runs.
		setTitle(res.getString("Products"));
		somethingChanged = false;
		// Text edits in the grid reach propertyChange through this listener and mark the panel
		// dirty.
		table.addPropertyChangeListener(this);
		this.batchJob = batchJob;
		try
		{
			hasInternalCalc = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"INTERNALCALC");
		}
		catch (Exception e)
		{
			hasInternalCalc = false;
		}		
	}

	/**
	 * @return the somethingChanged
	 */
	public boolean isSomethingChanged()
	{
		return somethingChanged;
	}

	/**
	 * @param somethingChanged the somethingChanged to set
	 */
	public void setSomethingChanged(boolean somethingChanged)
	{
		this.somethingChanged = somethingChanged;
		// Unlike refreshToolbar, no null checks here, so the buttons must already exist.
		btnSave.setEnabled(somethingChanged);
		btnCancel.setEnabled(somethingChanged);
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#deleteRecord(long)
	 */
	public void deleteRecord(long id) throws Exception
	{
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#getCollection(obvatia.util.SelectionCriteria)
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception
	{
		// The flag comes from initTableModel; distributionPoint must be non-null, so
		// populate(DistributionPoint, Date) has to be called before a reload.
		if (showAllInOutscanSortBatch)
			return ProxyAppServer.getInstance().getDeliveryMgr().getAllRecordsForCleanCountTable(distributionPoint.getID(), 
					ABSUtil.fromDateToLong(deliveryDate), processingBusinessUnitId, internalBusinessUnitId,
					processingPlantDepartmentId, internalPlantDepartmentId);
		return ProxyAppServer.getInstance().getDeliveryMgr().getAllDeliveryVariationsAndCleanCounts(distributionPoint.getID(), 
				ABSUtil.fromDateToLong(deliveryDate), processingBusinessUnitId, internalBusinessUnitId,
				processingPlantDepartmentId, internalPlantDepartmentId);
	}
	
	protected DataEntryFormIC createDataEntryDialog() throws Exception
	{
		return new CleanCountPerConsPointDialog(getAccessLevel(),tableModel);
	}
	
	protected void openDialog(int mode) throws Exception
	{
		// The base class creates dataEntryDialog through createDataEntryDialog, so after this call
		// it can be cast to CleanCountPerConsPointDialog.
		super.openDialog(mode);
		((CleanCountPerConsPointDialog)dataEntryDialog).setDistributionPoint(distributionPoint, deliveryDate, processingBusinessUnitId, internalBusinessUnitId);
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#initTableModel()
	 */
	protected IABSTableModel initTableModel()
	{
		try {
			// If the lookup throws, the flag stays false and the model is built with the narrower
			// query's layout.
			showAllInOutscanSortBatch = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWALLINOUTSCANSORTBATCH");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		return new CleanCountDeliveryTableModel(showAllInOutscanSortBatch);
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#initTableColumnModel()
	 */
	protected TableColumnModel initTableColumnModel()
	{
		// View order differs from model order: model columns 7, 8 and 9 come before 5 and 6. For
		// example, model column 5 lands at view position 8, which startEditing looks up with
		// convertColumnIndexToView.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0,80));
		tcm.addColumn(new TableColumn(1,120));
		tcm.addColumn(new TableColumn(2,80));
		tcm.addColumn(new TableColumn(3,80));
		tcm.addColumn(new TableColumn(4,80));
		tcm.addColumn(new TableColumn(7,80));
		tcm.addColumn(new TableColumn(8,80));
		tcm.addColumn(new TableColumn(9,70));
		tcm.addColumn(new TableColumn(5,80));
		tcm.addColumn(new TableColumn(6,80));
		tcm.addColumn(new TableColumn(10,80));
		tcm.addColumn(new TableColumn(11,80));
	    return tcm;
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#configureTable()
	 */
	protected void configureTable()
	{
		NumberCellEditor nce = NumberCellEditor.createNumberCellEditor(6);
		// Columns 5 and 10 get separate numeric editors; columns 6 and 11 show bold, right-aligned
		// values.
		table.setCellEditor(5,nce);
		BoldCellRenderer bcr = new BoldCellRenderer();
		table.setCellRenderer(6,bcr);
		NumberCellEditor nce2 = NumberCellEditor.createNumberCellEditor(6);
		table.setCellEditor(10,nce2);
		BoldCellRenderer bcr2 = new BoldCellRenderer();
		table.setCellRenderer(11,bcr2);	
	}
	
	protected boolean actionSave()
	{
		boolean manualDeliveryDate = false;
		
		try
		{
			if (batchJob != null)
			{
				// A department with no plant department of its own falls back to the customer's
				// plant department; if that lookup throws, id stays 0 and the save is refused
				// unless the current plant department id is also 0.
				if (distributionPoint.getDepartment().getPlantDepartment() == null) 
				{
					long id = 0;
					try { id=ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CUSTOMER", "CUSTOMER_ID", "PLANTDEPARTMENT_ID", distributionPoint.getDepartment().getCustomer().getID()); } catch (Exception e){}

					if (id != ABSSettings.getCurrentPlantDepartment().getID())
					{
						JOptionPane.showMessageDialog(this,
								res.getString("msgCustomerProcessedByThisPlantDepartment"));
						return false;
					}
				}

				String ws = null;
				long id = 0;
				try
				{
					// verify if the department exists in the batch
					id=ProxyAppServer.getInstance().getHelperMgr().getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID",
					batchJob.getID(),"DEPARTMENT_LINK_ID",distributionPoint.getDepartment().getID());
				}
				catch (Exception e) // if not exists check if is used on other WS
				{
					try 
					{
						ws = ProxyAppServer.getInstance().getScanMgr().useAtAnotherWorkstation(distributionPoint.getDepartment().getID());
						// Non-null means another workstation is using the department; the user
						// must confirm before continuing, and in that case no new delivery date is
						// chosen.
						if (ws != null)
						{
							ABSResourceBundle res2 = ABSResourceBundle.getBundle("OutscanForm_Res");
							int i = JOptionPane.showConfirmDialog(this,
									res2.getString("msgDepartmentOnAnotherWS"),
									res2.getString("msgWarning"),
									JOptionPane.YES_NO_OPTION);
							if (i != JOptionPane.YES_OPTION) return false;
						}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handle(ex);
					}

					if (ws == null)
					{
						int ret = JOptionPane.showConfirmDialog(this, 
								res.getString("msgItemNotBelongCurrentBatch"),
								res.getString("Warning"), JOptionPane.YES_NO_OPTION);
						if (ret != JOptionPane.YES_OPTION)
							return false;
						
						// Modal dialog; the user may pick a different planned delivery date for a
						// department outside the batch.
						ChooseDeliveryDateDialog selectDeliveryDateDlg = new ChooseDeliveryDateDialog(getParentFrame(), true,
								distributionPoint.getDepartment().getCustomer(), distributionPoint.getDepartment(), distributionPoint, batchJob);
						selectDeliveryDateDlg.setLocationRelativeTo(MainFrame.getInstance());
						selectDeliveryDateDlg.setVisible(true);
						java.sql.Date plannedDeliveryDate = selectDeliveryDateDlg.getPlannedDeliveryDate();
						if (plannedDeliveryDate == null) return false;
						// This overwrites the field permanently, so later reloads and saves use
						// the picked date, and the server is told through manualDeliveryDate.
						deliveryDate = plannedDeliveryDate;
						manualDeliveryDate = true;
					}
				}
				
				// Verify if department from table(deliveries) was Released in Outscan/Sort Batch
				if (id > 0)
				{
					int status = 0;
					try { status = (int)ProxyAppServer.getInstance().getHelperMgr().getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "STATUS", id); } catch (Exception e){ e.printStackTrace(); }
					// Statuses of 3 and above count as released and need a confirmation to
					// continue.
					if (status >= 3)
					{
						int ret = JOptionPane.showConfirmDialog(this, 
								res.getString("msgCustomerWasReleased"),
								res.getString("Warning"), JOptionPane.YES_NO_OPTION);
						if (ret != JOptionPane.YES_OPTION)
							return false;
					}
				}
			}
			
			// cancel values in edit so they are not stopped on save
			cancelEditing();
			
			ArrayList data = tableModel.getDataArray();
			if (data!=null)
			{
				Iterator it = data.iterator();
				ArrayList modified=null;
				boolean giveonlyOnce=false;
				while (it.hasNext())
				{
					CleanCountDelivery ccd = (CleanCountDelivery)it.next();
					// A row is rejected when a non-zero delivered change would bring its quantity
					// below zero, in either the normal or the COG pair. For example, quantity 5
					// with delivered -8 gives -3 and is rejected, while delivered -3 gives 2 and
					// is saved; a row where both delivered values are 0 is never sent.
					if ( (ccd.getDelivered()!=0 && (ccd.getQuantity()+ccd.getDelivered())<0) ||
							(ccd.getDeliveredCOG()!=0 && (ccd.getQuantityCOG()+ccd.getDeliveredCOG())<0)  )
					{
						// giveonlyOnce limits the warning to one dialog per save, however many
						// rows fail.
						if (!giveonlyOnce) JOptionPane.showMessageDialog(this, res.getString("msgNegativeQty"), res.getString("Warning"), JOptionPane.ERROR_MESSAGE);
						giveonlyOnce=true;
					}
					else
					{
						if ( (ccd.getDelivered()!=0 && (ccd.getQuantity()+ccd.getDelivered())>=0) ||
								(ccd.getDeliveredCOG()!=0 && (ccd.getQuantityCOG()+ccd.getDeliveredCOG())>=0)  )
						{
							if (modified==null) modified = new ArrayList();
							modified.add(ccd);
						}
					}
				}
				if (modified!=null)
				{
					// Only accepted rows are sent; the returned sorting colour tints the outscan
					// screen, and a null colour clears the tint.
					SortingColor sc = ProxyAppServer.getInstance().getDeliveryMgr().updateCleanCountDeliveries(ABSUtil.fromDateToLong(deliveryDate), modified, manualDeliveryDate);
					if (outscanScreen != null)
					{
						if (sc != null) outscanScreen.setColor(ABSUtil.getColorFromHexaValue(sc.getColor()));
						else outscanScreen.setColor(null);
					}
					populate();
				}
				else
					if ( giveonlyOnce )
					{	
						// refresh the table to drop the rejected values
						populate();
					}
			}
			// Reached even when the model has no data; on an exception the method returns before
			// this, so the dirty flag and the buttons stay as they were.
			setSomethingChanged(false);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e,res.getString("Error"),getParentFrame());
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only "text" property events count as edits; other property changes on the table are
		// ignored.
		if (evt.getPropertyName().equals("text")) setSomethingChanged(true);
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#actionCancel()
	 */
	protected void actionCancel()
	{
		cancelEditing();
		// Reloads from the server, so any unsaved values in the grid are dropped.
		populate();
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#getButtonsToolBarSpecial()
	 */
	protected ArrayList getButtonsToolBarSpecial()
	{
		res = ABSResourceBundle.getBundle("OutscanSortBatchForm_Res");
		ArrayList listToolBar = new ArrayList();
		// save button
		btnSave = new JABSSaveButton(true);
		btnSave.setToolTipText(res.getString("btnSave_ToolTipText"));
		btnSave.setFocusPainted(false);
		btnSave.setTABTraverseable(false);
		btnSave.addActionListener(new
				ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						actionSave();
					}	
				});

		AbstractAction saveAction = new AbstractAction("save")
		{
			public void actionPerformed(ActionEvent e)
			{
				actionSave();
			}
		};
		// F10 anywhere in the focused window triggers the save on key release; the "save" name
		// links this input-map entry to the action-map entry below.
		btnSave.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke(KeyEvent.VK_F10,0,true), "save");
		btnSave.getActionMap().put(saveAction.getValue(Action.NAME), saveAction);

		listToolBar.add(btnSave);
		// cancel button
		btnCancel = new JABSCancelButton(true);
		btnCancel.setToolTipText(res.getString("btnCancel_ToolTipText"));
		btnCancel.setFocusPainted(false);
		btnCancel.setTABTraverseable(false);
		btnCancel.addActionListener(new
				ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				actionCancel();
			}	
		});

		AbstractAction cancelAction = new AbstractAction("cancel")
		{
			public void actionPerformed(ActionEvent e)
			{
				actionCancel();
			}
		};

		// Escape works the same way for cancel, also on key release.
		btnCancel.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0,true),"cancel");
		btnCancel.getActionMap().put(cancelAction.getValue(Action.NAME), cancelAction);

		listToolBar.add(btnCancel);
		return listToolBar;
	}
	
	protected void refreshToolbar()
	{
		super.refreshToolbar();
		boolean enableBtn=isSomethingChanged();
		// Null checks are needed because the toolbar can refresh before getButtonsToolBarSpecial
		// has created the buttons.
		if (btnSave!=null) btnSave.setEnabled(enableBtn);
		if (btnCancel!=null) btnCancel.setEnabled(enableBtn);
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#actionRefreshGrid()
	 */
	public void actionRefreshGrid()
	{
		// N/A for this panel
	}
	
	public void populate(DistributionPoint distributionPoint, Date deliveryDate)
	{
		this.distributionPoint = distributionPoint;
		this.deliveryDate = deliveryDate;
		// stop editing before the table is populated
		table.editingStopped(null);
		// Editing is stopped before the reload so that no open editor writes a value into the new
		// rows; the cursor is only placed when at least one row came back.
		populate();
		if (tableModel.getRowCount()>0) startEditing();
		
		((CleanCountDeliveryTableModel)tableModel).setDistributionPoint(distributionPoint);
	}
	
	protected void startEditing()
	{
		// put cursor in the quantity field and start editing
		table.setNextRowWhenStopEdit(hasInternalCalc);
		
		table.requestFocus();
		// Uses whatever row is selected after the reload, and starts editing the quantity column,
		// model column 5.
		final int selectedRow = table.getSelectedRow();
		final int column = table.convertColumnIndexToView(5);
		// The selection moves to the column left of the target first, then to the target.
		table.setColumnSelectionInterval(column - 1, column - 1);
		table.setColumnSelectionInterval(column,column);
		table.editCellAt(selectedRow,column);
		final NumberCellEditor rce= (NumberCellEditor)table.getCellEditor(selectedRow,column);
		final JTextField jtf = (JTextField)rce.getComponent();
		jtf.requestFocusInWindow();
		// Selecting the whole text makes typing replace the current value instead of appending to
		// it.
		jtf.selectAll();
	}
	
	/**
	 * Inner class, so it shares res and batchJob with the table.
	 */
	public class CleanCountPerConsPointDialog extends JDataEntryDialog
	{

		public CleanCountPerConsPointDialog(int accessLevel, IABSTableModel myModel) throws Exception
		{
			super(accessLevel, myModel);
			setTitleForm(res.getString("Clean_Count"));
		}

		protected JABSPresentationObject createPresentationObject()
		{
			return new JCleanCountPerConsPoint();
		}

		public void setDistributionPoint(DistributionPoint dp, Date deliveryDate, long processingBusinessUnitId, long internalBusinessUnitId)
		{
			((JCleanCountPerConsPoint)absPresentationObject).setDistributionPoint(dp, deliveryDate, batchJob, processingBusinessUnitId, internalBusinessUnitId);
		}

		/** The counts saved show in the grid as stored (nothing left to save there again). */
		public void actionAfterSave()
		{
			// Reloads the outer grid after the dialog saves.
			populate();
		}
	}

	public void setOutscanScreen(JOutscanSortBatch2 outscanScreen)
	{
		this.outscanScreen = outscanScreen;
	}

	/**
	 * Two lines match when their distribution point, product, size definition and finishing method
	 * ids are all equal; an empty or null data list gives false.
	 */
	public boolean containsLine(CleanCountDelivery ccd) 
	{
		ArrayList data = tableModel.getDataArray();
		if (data!=null && data.size() != 0)
		{
			Iterator it = data.iterator();
			while (it.hasNext())
			{
				CleanCountDelivery ccd2 = (CleanCountDelivery)it.next();
				if (ccd.getDistributionPoint().getID() == ccd2.getDistributionPoint().getID() &&
					ccd.getProduct().getID() == ccd2.getProduct().getID() && 
					ccd.getSizeDefinition().getID() == ccd2.getSizeDefinition().getID() && 
					ccd.getFinishingMethod().getID() == ccd2.getFinishingMethod().getID() )
					return true;
			}
		}
		else return false;
		
		return false;
	}

	public boolean isBtnSaveEnabled() 
	{
		// False while the buttons are not yet built.
		if (btnSave != null && btnSave.isEnabled()) return true;
		return false;
	}

	/**
	 * @param processingBusinessUnitId the processingBusinessUnitId to set
	 */
	public void setProcessingBusinessUnitId(long processingBusinessUnitId)
	{
		this.processingBusinessUnitId = processingBusinessUnitId;
	}
	
	/**
	 * @param internalBusinessUnitId the internalBusinessUnitId to set
	 */
	public void setInternalBusinessUnitId(long internalBusinessUnitId)
	{
		this.internalBusinessUnitId = internalBusinessUnitId;
	}

	/**
	 * @param processingPlantDepartmentId the processingPlantDepartmentId to set
	 */
	public void setProcessingPlantDepartmentId(long processingPlantDepartmentId)
	{
		this.processingPlantDepartmentId = processingPlantDepartmentId;
	}
	
	/**
	 * @param internalPlantDepartmentId the internalPlantDepartmentId to set
	 */
	public void setInternalPlantDepartmentId(long internalPlantDepartmentId)
	{
		this.internalPlantDepartmentId = internalPlantDepartmentId;
	}
	
	private class BoldCellRenderer extends DefaultTableCellRenderer
	{
		public BoldCellRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int col)
		{
			Component comp = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
			// Bold is derived from the component's current font on every call.
			comp.setFont(comp.getFont().deriveFont(Font.BOLD));
			return comp;
		}
	}
}
