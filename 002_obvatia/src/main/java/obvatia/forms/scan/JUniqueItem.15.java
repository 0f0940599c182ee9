package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.forms.garment.JWearers;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.garment.WearerForm;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog
{
	transient ABSResourceBundle res;
	public obvatia.scan.JIDCodeField txtPrimaryID;
	private JABSRedisplayField txtSecondaryID;
	private JABSRedisplayCustomer txtCustomer;
	private SizeDefinitionComboBox cmbSize;
	private QualityGradeComboBox cmbGrade;
	private OOSRestriction oosRestriction;
	private StockRoomComboBox cmbStockRoom;
	private JABSRedisplayField txtRow;
	private JABSRedisplayField txtLocation;
	private JABSRedisplayField txtArea;
	private RowLocationButton btnRowLocation;
	private JABSButton btnAddSecondaryID;
	private JTabbedPane tabbedPane;
	private transient ChangeListener tabChangeListener;
	private boolean calledFromGarmentsPerWearer = false;
	private boolean calledFromUniqueItemsInquiry = false;
	private transient IUniqueItem iUniqueItem;
	private Date today;
	private LabelPrinter codeLabelPrinter;
	private UniqueItemFlagsDialog dataEntryDialogFlags;
	private GenerateWorkOrderForm dialogGenerateWorkOrder;
	private RepairPointerShowDialog repairPointerShowDialog;
	
	/**
	 * Permite mentenance-ul asocierilor cu UniqueItemFlag-urile.
	 *
	 */
	private void maintainFlags(){
		try{
			if (dataEntryDialogFlags == null)
				dataEntryDialogFlags = new UniqueItemFlagsDialog(this, calledFromUniqueItemsInquiry?0:getAccessLevel());
			dataEntryDialogFlags.setVisible(true);
			UniqueItem uniqueItem = (UniqueItem)getCurrentObject();
			// The parent item is set after the dialog is shown, so every call uses the current
			// item.
			dataEntryDialogFlags.setParentObject(uniqueItem);
		}catch (Exception exx){
			ExceptionHandler.handle(exx);
		}
	}
	
	public void addSecondaryID(){
		try{
			// The ports are closed while the add-secondary-ID form is built. The finally block
			// always reopens them, even if building the form fails.
			closeComports();
			// The button stays disabled after a secondary ID is added, because
			// refreshAfterAddingSecondaryID never turns it back on.
			btnAddSecondaryID.setEnabled(false);
			addSecondaryIDCodeForm = new AddSecondaryIDCode(this.getParentFrame(),this,secondaryConfigurations, (UniqueItem)getObject(), codeLabelPrinter, false);
			addSecondaryIDCodeForm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_close_comports"));
		}finally{
			try{
				openComports();
				refreshBottomToolBar(getObject());
			}catch (Exception ex){
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports_"));
			}
		}
	}
	
	private JDialog returnToStockDialog;
	private JReturnToStock jReturnToStock;
	public void returnToStockAction(){
		setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
		boolean firstTime = false;
		UniqueItem uniqueItem = (UniqueItem)getObject();
		if (returnToStockDialog == null){
			returnToStockDialog = new JDialog((java.awt.Frame)this.getParentFrame(), "Return to Stock", false){
				public void setVisible(boolean visible)
				{
					// The dialog is reused across calls. Each time it is hidden, the item is
					// reloaded, and the return-to-stock ports are closed before this screen's
					// ports are reopened, so the two screens never hold the same ports.
					super.setVisible(visible);
					if(!visible)
					{
						try
						{
							setCurrentObject(load(getObject().getID()));
							jReturnToStock.closeCOMPorts();
							closeComports();
							openComports();
							refreshBottomToolBar(getObject());
						}
						catch (Exception ex)
						{
							ExceptionHandler.handle(ex);
						}
					}
				}							
			};
			ReturnToStockForm returnToStockform = new ReturnToStockForm((java.awt.Frame)returnToStockDialog.getParent());
			jReturnToStock = (JReturnToStock)returnToStockform.getPresentationObject();
			jReturnToStock.setParentDialog(returnToStockDialog);
			returnToStockDialog.getContentPane().setLayout(new java.awt.BorderLayout());
			returnToStockDialog.getContentPane().add(jReturnToStock, BorderLayout.CENTER);
			returnToStockDialog.setModal(false);
			firstTime = true;
		}
		// If the item is refused, nothing is shown, and the cursor, ports and toolbar are restored
		// here. This is needed because the dialog's hide handler never runs on this path.
		boolean ok = jReturnToStock.setUniqueItemFromMaintainUnique(uniqueItem);
		if (!ok){
			try{
				setCursor(Cursor.getDefaultCursor());
				 openComports();
				 refreshBottomToolBar(getObject());
			}catch (Exception ex){
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports_"));
			}
			grabFocusOnIDCodeField();
			return;
		}
		returnToStockDialog.pack();
		// The dialog is centred only when it is first created, so a position the user moved it to
		// is kept.
		if (firstTime)
			returnToStockDialog.setLocationRelativeTo(getParentFrame());
		returnToStockDialog.setModal(false);
		returnToStockDialog.setVisible(true);
// Set the flags to the returnToStock screen.
		((ReturnToStockForm) jReturnToStock.getParentDataEntryForm()).showFlags(uniqueItem.getAllUniqueItemFlags());

		setCursor(Cursor.getDefaultCursor());
	}
	
	private AddSecondaryIDCode addSecondaryIDCodeForm;
	//change Primary ID Code
	private ChangeIDCode changeIDCodeForm;
	private AdjustmentReasonUniqueItemDialog adjustmentReasonUniqueItemDialog;
	private ResidualValueForUniqueItemDlg residualValueShowDlg;
	private LeaseValueForUniqueItemDlg leaseValueShowDlg;
	private JFrame addWearerFrame;
	private OneWearerForm wearerForm;
	private Product crtProduct;
	private ArrayList stockRoomLocations = new ArrayList();
   private ArrayList secondaryConfigurations;
   private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
   private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
   private JDialog nonPoolDirectIssueDialog;
   private JDialog nonPoolStockIssueDialog;
   private WorkOrder lastWorkOrder;
   private BusinessUnit processingBU = null;
   private int useStockRoomLocationArea;
   private boolean isOutOfService = false;
   private int restrictionChangeStockLocation = -1;

	public void wearerFormAction(){
		setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
		UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)getObject();
		long wearerEmplID = uniqueItemNonPool.getWearerEmployment().getID();
		// Any earlier wearer window is disposed, so at most one is open.
		if(addWearerFrame != null){
			addWearerFrame.dispose();
		}
		addWearerFrame = new JFrame(res.getString("Wearer"))
		{
			protected void processWindowEvent(WindowEvent e)
			{
				super.processWindowEvent(e);
				// On closing, the static wearer flags are set back to their main-frame values, and
				// the item is reloaded so that wearer changes show here.
				if (e.getID() == WindowEvent.WINDOW_CLOSING)
				{
					JWearers.master = true;
					WearerForm.fromMainFrame = true;
					setVisible(false);
					dispose();
					try{
						if (getObject() != null)
							setCurrentObject(load(getObject().getID()));
						refreshBottomToolBar(getObject());
					}catch (Exception ex){
						ExceptionHandler.handle(ex);
					}
				}
			}
			public void setVisible(boolean visible)
			{
				// Hiding the window closes the ports and showing it reopens them, so the port
				// state follows whichever window is visible.
				if(!visible)
				{
					closeComports();
				}
				else
				{
					try
					{
						openComports();
					}
					catch (Exception e)
					{
						ExceptionHandler.handle(e);
					}
				}
				super.setVisible(visible);
			}
		};
		addWearerFrame.setIconImage(MainFrame.getInstance().getIconImage());
		JPanel contentPane = (JPanel) addWearerFrame.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
		contentPane.setLayout(new BorderLayout());
		wearerForm = new OneWearerForm(1, addWearerFrame);
		try
		{
			// A wearer employment id of 0 or less means no wearer, and the form opens empty.
			if (wearerEmplID > 0)
				wearerForm.openWearerEmployment(wearerEmplID);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e, "Cannot open Wearer form!");
		}

		contentPane.add(wearerForm);
		addWearerFrame.pack();
		wearerForm.enableSaveExitButtons(false);
		wearerForm.getPresentationObject().setSomethingChanged(false);
		wearerForm.btnCancel.setEnabled(true);
		addWearerFrame.setSize(new Dimension(780, 570));
		addWearerFrame.setLocationRelativeTo(getParentFrame());
		addWearerFrame.setVisible(true);

		setCursor(Cursor.getDefaultCursor());
	}
	
	public void refreshAfterChangingIDCode()
	{
		if (getObject() == null)
			return;
		String primaryIDCode = txtPrimaryID.getText();
		try
		{
			// The value from the server replaces the field text. If the call fails, the field and
			// the item keep their old ID.
			primaryIDCode = ProxyAppServer.getInstance().getScanMgr().getPrimaryOrSecondaryID(getObject().getID(), true);
			((UniqueItem)getObject()).setPrimaryID(primaryIDCode);
			txtPrimaryID.setText(primaryIDCode);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		grabFocusOnIDCodeField();
	}
	
	public void refreshAfterAddingSecondaryID()
	{
		if (getObject() == null)
			return;
		String secondaryIDCode = txtSecondaryID.getText();
		try
		{
			secondaryIDCode = ProxyAppServer.getInstance().getScanMgr().getPrimaryOrSecondaryID(getObject().getID(), false);
			((UniqueItem)getObject()).setSecondaryID(secondaryIDCode);
			txtSecondaryID.setText(secondaryIDCode);
			// A null result means no secondary ID exists yet, so the add button keeps its current
			// state.
			if (secondaryIDCode != null)
				btnAddSecondaryID.setEnabled(false);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		grabFocusOnIDCodeField();
	}
	
	public void refreshAfterMaintainingFlags(boolean updateFlags){
		PersistentObject po = getObject();
		if (updateFlags){
			ArrayList uniqueItemFlags = null;
			try{
				uniqueItemFlags = ProxyAppServer.getInstance().getScanMgr().getAllUniqueItemFlags(po.getID(), false);
			}catch (Exception ex){
				ExceptionHandler.handle(ex);
			}
			((UniqueItem)po).setAllUniqueItemFlags(uniqueItemFlags);
			mapObjectToScreenFlags(po);
		}
		try{
			openComports();
		}catch (Exception exx){
			ExceptionHandler.handle(exx);
		}
		refreshBottomToolBar(po);
// If the flags come back to "maintainUniqueItems" inquiry, update the flags background color.
		if (calledFromGarmentsPerWearer || calledFromUniqueItemsInquiry){
			try{
				JDataEntryDialog dialog = (JDataEntryDialog)getParentDataEntryForm();
				// The selected view row is mapped to the model row so that a sorted or filtered
				// table updates the right object.
				int row = dialog.getTablePanel().getTable().convertViewRowToModelRow(dialog.getTablePanel().getTable().getSelectedRow());
				UniqueItem ui = (UniqueItem)dialog.getTablePanel().getTableModel().getObjectAt(row);
				// only flags that have already started count as active
				ArrayList flags = ((UniqueItem)po).getAllUniqueItemFlags();
				ArrayList activeflags = new ArrayList();
				Iterator it = flags.iterator();
				while (it.hasNext())
				{
					UniqueItemFlag uif = (UniqueItemFlag)it.next();
					// A flag is active when its start date is on or before today. A flag starting
					// tomorrow is left out of the inquiry row's active list.
					if(ABSUtil.compareSQLDates(uif.getStartDate(), today)<=0)
						activeflags.add(uif);
				}
				ui.setAllUniqueItemActiveFlags(activeflags);
				dialog.getTablePanel().getTableModel().updateObject(row, ui);
			}catch (Exception e){
				ExceptionHandler.handle(e);
			}
		}
		grabFocusOnIDCodeField();
	}
	
	public ArrayList getUniqueIdConfigurations(){
		SelectionCriteria sc = new SelectionCriteria();
		// Only package type 1 is selected, for all business units and for both primary and
		// secondary IDs.
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		try{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));
		}
		return null;
	}
	
	public ArrayList getUniqueIdSecConfigurations(){
		SelectionCriteria sc = new SelectionCriteria();
		// When a processing business unit has been set, it is used in place of the session's
		// current unit.
		long buID = (processingBU != null) ? processingBU.getID() : ABSSettings.getCurrentBusinessUnit().getID();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
		sc.addCondition("primaryID", 1, Boolean.valueOf(false), 9);
		try{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieveS"));
		}
		return null;
	}
	
	public ArrayList getUniqueIdPrimaryConfigurations(){
		SelectionCriteria sc = new SelectionCriteria();
		long buID = (processingBU != null) ? processingBU.getID() : ABSSettings.getCurrentBusinessUnit().getID();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
		sc.addCondition("primaryID", 1, Boolean.valueOf(true), 9);
		try{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		}catch (Exception e){
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieveS"));
		}
		return null;
	}
	
	public void processFinished(){
		refreshBottomToolBar(getObject());
	}

	public void processStarted(){}
	
	public void actionDestroy()
	{
		try
		{
			((obvatia.scan.JIDCodeFieldSingleRead)txtPrimaryID).closeComPorts();
		}
		catch(java.lang.Exception e)
		{
			ExceptionHandler.handle(e);
		}
		if (jReturnToStock != null)
			jReturnToStock.actionDestroy();
		if(returnToStockDialog != null){
			returnToStockDialog.dispose();
			returnToStockDialog = null;
		}
		if(repairPointerShowDialog != null){
			repairPointerShowDialog.dispose();
		}
		if(dialogGenerateWorkOrder != null){
			dialogGenerateWorkOrder.dispose();
		}
		if(dataEntryDialogFlags != null){
			dataEntryDialogFlags.actionDestroy();
			dataEntryDialogFlags.dispose();
		}
		if (addSecondaryIDCodeForm != null)
		{
			addSecondaryIDCodeForm.actionCancel();
			addSecondaryIDCodeForm.dispose();
			addSecondaryIDCodeForm = null;
		}
		if(changeIDCodeForm != null){
			changeIDCodeForm.dispose();
		}

		if(adjustmentReasonUniqueItemDialog != null){
			adjustmentReasonUniqueItemDialog.dispose();
		}
		if(btnRowLocation != null)
			btnRowLocation.disposeDialog();
		if(residualValueShowDlg != null){
			residualValueShowDlg.dispose();
		}
		if(leaseValueShowDlg != null){
			leaseValueShowDlg.dispose();
		}
		// The listener is removed without a null check, so the tab pane and its listener must have
		// been set up before this is called.
		tabbedPane.removeChangeListener(tabChangeListener);
		if(addWearerFrame != null){
			addWearerFrame.dispose();
		}
		if(wearerForm != null){
			wearerForm.actionDestroy();
		}
		txtCustomer.disposeInstructionsScreen();
		// Non Pool ---------------
		if (nonPoolDirectIssueDialog != null)
			nonPoolDirectIssueDialog.dispose();
		if (nonPoolDirectIssueForm != null)
			nonPoolDirectIssueForm.actionDestroy();
		if (nonPoolStockIssueDialog != null)
			nonPoolStockIssueDialog.dispose();
		if (nonPoolStockIssueForm != null)
			nonPoolStockIssueForm.actionDestroy();
		// END Non Pool -----------
		try
		{
			// If a work order was issued here, it is reported back to the server as the screen
			// closes.
			if (lastWorkOrder != null)
				ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(lastWorkOrder, true);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		addInfoBtn(false);
		// The base teardown runs last, after every child window and the ports are released.
		super.actionDestroy();
	}

	public boolean canCloseChildDialogs()
	{
		if (!super.canCloseChildDialogs())
			return false;
		// Only the flags dialog is hidden here, and only after the base class agrees to close.
		if(dataEntryDialogFlags != null){
			dataEntryDialogFlags.setVisible(false);
		}
		return true;
	}

	public void propertyChange(java.beans.PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		// A location change made in the row-location button marks the screen as changed and
		// refreshes the row and location fields.
		if (evt.getPropertyName().equals("locationschanged"))
		{
			setSomethingChanged(true);
			stockRoomLocations = btnRowLocation.getSelectedLocations();
			displayRowLocationInfo();
		}
	}
	
	protected void refreshRowLocationInfo(boolean refreshLocation)
	{
		refreshRowLocationInfo(refreshLocation, false);
	}

	protected void refreshRowLocationInfo(boolean refreshLocation, boolean outOfService)
	{
		if (btnRowLocation == null)
			return;
		try
		{
			// The stockroom, size and grade combos are cast without null checks. A
			// NullPointerException from an unselected combo is swallowed by the catch below, so
			// the location button keeps its old fields and the focus still returns to the ID
			// field.
			btnRowLocation.setFields((StockRoom)cmbStockRoom.getSelectedItem(), crtProduct, (SizeDefinition)cmbSize.getSelectedItem(), iUniqueItem.getRelatedCustomer(), iUniqueItem.isCustomerOwned(), (QualityGrade)cmbGrade.getSelectedItem(), 1);
			btnRowLocation.setEnabled(enableEditing(true));
			// True keeps the default locations. False clears the selection and the row, location
			// and area fields.
			if (refreshLocation)
				stockRoomLocations = btnRowLocation.getDefaultLocations();
			else
			{
				stockRoomLocations = null;
				btnRowLocation.selectLocation(null);
				txtRow.setText("");
				txtLocation.setText("");
				if (useStockRoomLocationArea == 1)
					txtArea.setText("");
			}
			if (hasPSPOOSModule())
			{
				if (outOfService)
				{
					// This runs only on an out-of-service refresh. At other times the restriction
					// id from the last out-of-service refresh is reused. The value is -1 when the
					// stockroom has no restriction for this action.
					oosRestriction = getStockRoomOOSRestriction(((StockRoom)cmbStockRoom.getSelectedItem()).getID(), OOSAction.ACTION_MUI_CHANGE_STOCK_LOCATION);
					restrictionChangeStockLocation = ((oosRestriction != null) ? (int)oosRestriction.getID() : -1);
				}
				btnRowLocation.setOosRestriction(restrictionChangeStockLocation);
			}
		}
		catch (NullPointerException e)
		{}
		grabFocusOnIDCodeField();
	}
	
	protected void displayRowLocationInfo()
	{
		txtRow.setText("");
		txtLocation.setText("");
		if (useStockRoomLocationArea == 1)
			txtArea.setText("");
		if (stockRoomLocations != null && stockRoomLocations.size() > 0)
		{
			// When there is more than one location, each field shows a "multiple" marker instead
			// of a code. The area field is used only when the setting is 1.
			if (stockRoomLocations.size() > 1)
			{
				txtRow.setText("<" + res.getString("txtMultiple") + ">");
				txtLocation.setText("<" + res.getString("txtMultiple") + ">");
				if (useStockRoomLocationArea == 1)
					txtArea.setText("<" + res.getString("txtMultiple") + ">");
			}
			else
			{
				StockRoomLocation srl = (StockRoomLocation)stockRoomLocations.get(0);
				if (srl != null)
				{
					txtRow.setText(srl.getRowCode());
					txtLocation.setText(srl.getLocationCode());
					if (useStockRoomLocationArea == 1)
						txtArea.setText(srl.getAreaCode());
				}
			}
		}
		// The colours and the save state are reapplied after every redisplay.
		if (isOutOfService)
			colorFieldsForOOSAndDenySaving();
		else
			colorFieldsForNotOOSAndAllowSaving(true);
	}
	
	protected boolean isModificationActive(long id)
	{
		// If the server check fails, the modification is treated as active.
		boolean active = true;
		try{
			active = ProxyAppServer.getInstance().getProductMgr().isModificationActive(id);
		}catch(Exception e){
			ExceptionHandler.handleWithDialog(e, "");
		}
		return active;
	}
}
