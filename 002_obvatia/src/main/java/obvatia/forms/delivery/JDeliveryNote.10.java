package obvatia.forms.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Form for one delivery (packing) note, split into two cards: header data on card "1" and note
 * lines on card "2". Mode 1 and 2 allow editing and route recalculation, mode 3 keeps tare
 * read-only; access level 0 unlocks tare and undo-outscan.
 */
public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {

	transient ABSResourceBundle res;

	private CardLayout cardLayout;
	private JPanel cardPanel;
	public JABSCustomerSearchField srfCustomer;
	private RouteComboBox cmbRoute;
	private DepartmentComboBox cmbDepartment;
	private DeliveryPointComboBox cmbDeliveryPoint;
	public JABSDateFieldDelivery dfDeliveryDate;
	private Date prevDeliveryDate;
	public ContainerTypeComboBox cmbContainerType;
	private JABSWeightTextField txtGross;
	private JABSRealTextField txtTare;
	private JABSRealTextField txtNeto;
	private JABSEmployeeSearchField srfEmployee;
		
	public JABSMoveOneButton btnNextScreen;
	public JABSRemoveOneButton btnPrevScreen;
	public JABSPrintInvoiceButton btnPrint;
	public JABSButton btnAddOutScans;
	public JABSButton btnOutScanPool;
	public JABSButton btnPrintAddressStickers;
	private JABSButton btnPrintContainerStickers;
	private JABSButton btnCopyDeliveryNote;
	private JABSButton btnUndoOutScan;
	private JABSButton btnLinkedNotes;
	private MyJABSRedisplayField txtDeliveryDate2;
	private MyJABSRedisplayField txtWeight;
	private JABSStringTextField txtParcelNumber;
	private JABSRedisplayField txtRedisplayParcelNumber;

	protected DeliveryNoteLinesTable deliveryNoteLinesTable;

	private boolean recordEmployee;
	private boolean firstScreenVisible=true;
	private boolean correction;
	private boolean tablePopulated;
	private Workstation workStation;
	private Customer customer;
	boolean bulkForm = false;
    protected JIDCodeField txtContainer;
    boolean containerRecording;
    public PackingNoteContainerTable weightsTable;
	private ReasonCodeComboBox cmbFreeOfChargeReason;
    private boolean cancelled;
    private String currentStatus;
    boolean hasCustomerRouteStops;
    boolean printAddressSticker;
    JABSButton btnInvoices;
	boolean invoiced;
	DeliveryPoint prevDelivPoint;
	boolean isCustomerSuppressPrintDelNote; //true, if customer settings suppress print delivery note
	private boolean isRouteObligated;
	private boolean isDirectInvoiceAllServices;	
	private boolean hasInternalCalc;
	private BusinessUnitComboBox cmbBusinessUnitInternal;
	private BusinessUnitComboBox cmbBusinessUnit;
	private Route prevRoute = null;
	private JABSButton btnDeliveryNoteBox;
	boolean hasCustomerPackingNote;
	private boolean calledFromOutscanMultiRead;
    private boolean isSMG;
	
	/**
	 * Only mode 1 presets the date, to the first delivery/visit or move-in date; prevDeliveryDate
	 * keeps that value for later comparison.
	 */
	public void setDeliveryDate() {
		if (getMode() != 1)
			return;
		try {
			Department dept = (Department)cmbDepartment.getSelectedItem();
			long id = -1;
			if (dept != null)
				id = dept.getID();
			DeliveryPoint delPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
			prevDelivPoint = delPoint;
			dfDeliveryDate.setCheckStops(isRouteObligated);
			dfDeliveryDate.setDate(dfDeliveryDate.getFirstDeliveryAndVisitOrMovedInDate());
			prevDeliveryDate = dfDeliveryDate.getFirstDeliveryAndVisitOrMovedInDate();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex,res.getString("msgError1"));
		}
	}
	
	public void setRoute() {
		try {
			// With no customer, or a date that is neither a delivery/visit day nor a move-in day,
			// no route can apply, so the list is emptied.
			if (srfCustomer.getSelectedCustomer()==null || dfDeliveryDate!= null && !dfDeliveryDate.isDeliveryAndVisitDay(dfDeliveryDate.getSQLDate()) && !dfDeliveryDate.isDayWithMoveIn(dfDeliveryDate.getSQLDate())){
				cmbRoute.removeAllItems();
				return;	
			}
			if (!hasCustomerRouteStops) {
		    	cmbRoute.removeAllItems();
		    	cmbRoute.setSelectedItem(null);
		    	prevRoute = null;
		    	return;
		    }
			try {
				DeliveryPoint delPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
				long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate());
				Object prevObj = null;
				prevObj = cmbRoute.getSelectedItem();
				
				// Plant comes from the selected business unit when it has one; otherwise the
				// current business unit's plant is used, so routes are always filtered by some
				// plant.
				long plantID = (BusinessUnit)cmbBusinessUnit.getSelectedItem() != null && ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant() != null 
					 			? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant().getID() 
					 			: ABSSettings.getCurrentBusinessUnit().getPlant().getID();
				
				// Modes 1 and 2 filter routes by the weekday of the delivery date; other modes
				// pass day 0.
				if (getMode() == 1 || getMode() == 2) {
					cmbRoute.refreshForDeliveryNote(
							srfCustomer.getSelectedCustomer().getID(), 
							dayID, 
							delPoint==null? -1: delPoint.getID(), false, dfDeliveryDate.getSQLDate(), plantID);
				} else {
					cmbRoute.refreshForDeliveryNote(
							srfCustomer.getSelectedCustomer().getID(), 0, 
							delPoint==null? -1: delPoint.getID(), false, dfDeliveryDate.getSQLDate(), plantID);
				}
				// Reselect the route chosen before the refresh so it is kept when it is still
				// offered.
				if (prevObj!= null)
					cmbRoute.setSelectedItem(prevObj);
				// Precedence makes this "mode 1, or (mode 2 and exactly one route)": in mode 1 the
				// dummy first route is always applied, in mode 2 only when a single route is
				// offered.
				if (getMode()==1 || getMode()==2 && cmbRoute.getItemCount() == 1)
					cmbRoute.setFirstRouteUsingDummy();
				prevRoute = (Route)cmbRoute.getSelectedItem();
			} catch (Exception ex) {
				cmbRoute.setSelectedItem(null);
				prevRoute = null;
			}
		} finally {
			// Runs on every exit path, including the early returns, so the redisplayed route
			// always matches the combo.
			redisplaySelectedRoute();
		}	
	}
	
	public void actionContainerTypeSelected() {
		ContainerType ct = (ContainerType) cmbContainerType.getSelectedItem();
		if (ct!=null) {
			txtTare.setValue(ct.getDefaultTareWeight());
			// Net is gross minus the new tare, e.g. gross 12.5 and tare 2.0 give 10.5; it can go
			// negative here.
			txtNeto.setValue(txtGross.getValue()-txtTare.getValue());
			// Tare is editable only when the container type has no default tare, and then only for
			// access level 0 outside mode 3.
			if (ct.getDefaultTareWeight() == 0) { 
				txtTare.setEnabled(getAccessLevel() == 0 && getMode() != 3);
			} else {
				txtTare.setEnabled(false);
			}				
		}
	}

	public void actionDeliveryDateSelected() {
		if (dfDeliveryDate.getDate() != null)
			txtDeliveryDate2.setText(dfDeliveryDate.getDate().toString());
		else
			txtDeliveryDate2.setText("");
		populateOnShowDelVar((PackingNote) getCurrentObject());
	}
	
	public void actionGrossSelected() {
		txtNeto.setValue(txtGross.getValue()-txtTare.getValue());
		// A zero or negative net, e.g. tare above gross, is shown as weight "0".
		if (txtNeto.getValue()>0)
			txtWeight.setText(txtNeto.getText());
		else txtWeight.setText("0");
	}

	public void actionGoToNextScreen() {
		PackingNote pn = (PackingNote)getObject();
		enablePrintButton();
		if (weightsTable != null) {
			// commit to weighing line weight changes
			weightsTable.actionRefreshGrid();
		}
		if (weightsTable != null && workStation != null && workStation.isDelNoteRecordWeight()
			&& weightsTable.getTableModel().getDataArray() != null && weightsTable.getTableModel().getDataArray().size()>0) {			
			if ((getMode()==1 || getMode()==2) && weightsTable.isEnabledAddButton()) {
				try {
					// Reloading the note from the server must not by itself mark the form changed,
					// so the flag is saved and restored after the tables are refilled.
					boolean prevSomethingChanged = isSomethingChanged();
					getCurrentObject();
					PackingNote pnUpd = null;
					if (srfCustomer.getSelectedCustomer() != null)
						pnUpd = ProxyAppServer.getInstance().getDeliveryMgr().updateStopAndRouteControl(
								pn, srfCustomer.getSelectedCustomer().getID(), ABSUtil.fromDateToLong(pn.getDeliveryDate()));
					if (pnUpd != null) {
						// update packing note model
						ArrayList pnLines = pnUpd.getAllPackingNoteLines();
						// Weight lines are taken before setCurrentObject, which may reset the
						// grid, and put back afterwards.
						ArrayList weightsLines = weightsTable.getTableModel().getDataArray();
						if (recordEmployee)
							pnUpd.setEmployee(srfEmployee.getSelectedEmployee());
						setCurrentObject(pnUpd);
						setTablePopulated(true);
						deliveryNoteLinesTable.getTableModel().setDataArray(pnLines);
						deliveryNoteLinesTable.sortTableForDnProductGridSorting();
						weightsTable.getTableModel().setDataArray(weightsLines);
						setSomethingChanged(prevSomethingChanged);
					}
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex,
							"actionGoToNextScreen() error: "+ex.getMessage());
				}
			}
		}
		if (pn.getID()!=-1 && pn.getCustomer()!=null){
			isCustomerSuppressPrintDelNote = pn.getCustomer().isSuppressPrintDelNote();
		}
		
		// Weight recording is on but no weights were entered: warn and let the user stay on card
		// 1. Answer 1 (No) aborts the move.
		if (weightsTable != null && workStation != null && workStation.isDelNoteRecordWeight()
			&& (weightsTable.getTableModel().getDataArray() == null || weightsTable.getTableModel().getDataArray().size() == 0) 
			&& (getMode()==1 || getMode()==2) && weightsTable.isEnabledAddButton()) {
			boolean showConfirmationMessage = true;
			if (srfCustomer.getSelectedCustomer() != null){
				boolean existsWcPerCust = true;
				try {
					long processedBUID = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1;
					long internalBUID = hasInternalCalc && cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
					existsWcPerCust = ProxyAppServer.getInstance().getCustomerMgr().isAnyWeighingCategoryDefinedForCustomer(srfCustomer.getSelectedCustomer().getID(), processedBUID, internalBUID);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
					// If the lookup fails the warning is still shown.
					existsWcPerCust = true;
				}
				// Customers without any weighing category for these business units get no warning.
				showConfirmationMessage = existsWcPerCust;
			}
			if (showConfirmationMessage) {
				if (1 == JOptionPane.showConfirmDialog(this, res.getString("msgWarningNoRecord"),
				res.getString("msgQuestion"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
					return;
			}
		}
		
		//Restore packing note lines if necessary
		if (getDelVarAdded()!=null && getDelVarAdded().size()>0) {
			try {
				if (getpnID()>0) {
					PersistentObject po = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(getpnID());
					try {
						ProxyAppServer.getInstance().getDeliveryMgr().addToDeliveryNote(((PackingNote)po), getDelVarAdded());
					} catch (Exception ex) {
						ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorDelOut"));
					}
					setCurrentObject(po);
					tablePopulated = false;
					populateDeliveryNoteLinesTable();
				}
				restoreDelVarAdded();
			} catch (Exception ex2) {
				ExceptionHandler.handle(ex2); 
			}
		}
		//CHECK BUSINESS UNIT
		try {
			// With internal calculation the user group must be allowed for the processed or
			// internal business unit; otherwise the screen does not change. A failing check is
			// only logged and does not block.
			if (hasInternalCalc) {			
				long processedBU = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1;
				long internalBU = cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
				boolean checkBu = ProxyAppServer.getInstance().getDeliveryMgr().checkBUForUserGroup(processedBU, internalBU);
				if (!checkBu){
					JOptionPane.showMessageDialog(this,res.getString("msgAtLeastOneBU"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		} catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, "Error at checkBUForUserGroup: " + e.getMessage() + "\n" + ABSUtil.getPrintStackTrace(0,-1));			
		}
        // mark the note as changed while it is still in packing note status 10
        if (isSMG && hasInternalCalc && getMode() == 2){
            try {
                Status statusPN = (Status) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "10");
                if (pn.getStatus() != null && pn.getStatus().getID() == statusPN.getID()){
                    setSomethingChanged(true);
                }
            } catch (Exception e){
                ExceptionHandler.handle(e);
            }
        }

		// From here on card "2" is shown and the buttons are switched for the second screen.
		cardLayout.show(cardPanel, "2");
		firstScreenVisible = false;
		txtRedisplayParcelNumber.setText(txtParcelNumber.getText());
		btnNextScreen.setVisible(false);
		btnPrevScreen.setVisible(true);
        btnPrevScreen.grabFocus();
		if (workStation != null && workStation.getAddOutscans() != 0)
    		btnAddOutScans.setVisible(!calledFromOutscanMultiRead);
		else
			btnAddOutScans.setVisible(false);
		if (workStation != null && workStation.getOutscanPoolItems() != 0)
			btnOutScanPool.setVisible(!calledFromOutscanMultiRead);
    	else
    		btnOutScanPool.setVisible(false);
		if (btnPrintContainerStickers != null) {
			btnPrintContainerStickers.setVisible(true);
			btnPrintContainerStickers.setEnabled(
					(ABSSettings.getWorkstationSettings().isPrintContainerSticker()) &&
					(pn.getStatus() != null && !"60".equals(pn.getStatus().getCode()))
			);
			// && binds tighter than ||: disabled for a status 40 customer note without processed
			// linked notes, or for any status 40 linked note. pn.getStatus() must be non-null
			// here.
			if (isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && !pn.isCustomerPNWithProcessedLinkedNotes() ||
					pn.isLinkedNote() && pn.getStatus().getCode().equals("40"))
				btnPrintContainerStickers.setEnabled(false);
		}
		if (btnLinkedNotes != null) {
			btnLinkedNotes.setVisible(hasCustomerPackingNote);
			// Only notes of origin 14 offer linked notes, and only once linked notes are processed
			// or while status is 10 or 20.
			btnLinkedNotes.setEnabled(pn.getOrigin() == 14 && (pn.isCustomerPNWithProcessedLinkedNotes() || 
					pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")));
		}
		if (btnCopyDeliveryNote != null) {				
			btnCopyDeliveryNote.setVisible(true);
		}
		enableBtnUndoOutScan(pn);
		btnPrint.setVisible(true);
		if (printAddressSticker) {
			btnPrintAddressStickers.setVisible(true);
			if ((srfCustomer.getSelectedCustomer() == null) || (cmbDeliveryPoint.getSelectedItem() == null))
			    btnPrintAddressStickers.setEnabled(false);
			else
				btnPrintAddressStickers.setEnabled(true);
			
			if (isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && !pn.isCustomerPNWithProcessedLinkedNotes() ||
					pn.isLinkedNote() && pn.getStatus().getCode().equals("40"))
				btnPrintAddressStickers.setEnabled(false);
		}
    	customer = null;
    	try {
    		if (srfCustomer.getSelectedCustomer() != null)
				customer = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(srfCustomer.getSelectedCustomer().getID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		isDirectInvoiceAllServices = isDirectInvoiceAllServices();
    	// Invoice button appears when all services are invoiced directly, or the customer invoices
    	// deliveries directly and no free-of-charge reason is set.
    	btnInvoices.setVisible(
    			isDirectInvoiceAllServices || 
    			(customer!= null && customer.isDirectInvDeliveries() && cmbFreeOfChargeReason.getSelectedItem() == null));

		// Invoice status 2 blocks invoicing, as do invoiced or cancelled notes.
		btnInvoices.setEnabled(!invoiced && !cancelled && pn.getInvoiceStatus()!=2);		
		
		// Customer notes never invoice here; linked notes only in status 30.
		if (isCustomerPackingNote() || pn.isLinkedNote() && !pn.getStatus().getCode().equals("30"))
			btnInvoices.setEnabled(false);

		if (weightsTable != null) {
			weightsTable.scanEnd();
		}

		if (pn.getInvoiceBU() != null)
			deliveryNoteLinesTable.setRedisplayFields(srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem(), pn.getInvoiceBU(), correction);
		else
			deliveryNoteLinesTable.setRedisplayFields(srfCustomer.getSelectedCustomer(), (Department)cmbDepartment.getSelectedItem(), null, correction);
		
		if (btnDeliveryNoteBox != null) {
	    	btnDeliveryNoteBox.setVisible(true);
	    }
		actionDDeliveryPointSelected();
		repaintCancelButton();
		packDialog();
		deliveryNoteLinesTable.setAccessLevel(getAccessLevel());
		
		// run async - allow UI to refresh; preserve screen status, don't mark table as changed
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
                    if (deliveryNoteLinesTable != null) {
                    	boolean prevSomethingChange = isSomethingChanged();
                        if (containerRecording && bulkForm && txtContainer != null) {
                        	txtContainer.requestFocus();
                        } else {
                        	deliveryNoteLinesTable.startEditing();	
                        }
                    	// Status "10" notes keep whatever change flag editing set; others get the
                    	// previous flag back so focusing does not mark the table changed.
                    	if (!"10".equals(currentStatus))
                    		setSomethingChanged(prevSomethingChange);
                    }
				}
			}
		);
        
	}
	
	public void enableBtnUndoOutScan(PackingNote pn){
		if (btnUndoOutScan == null)
			return;
		boolean isBtnUndoEnabled = false;
    	// Undo is offered only for saved notes in status 20 with at least one uniquely scanned
    	// item, access level 0, outside mode 3, and never for customer packing notes.
    	if ( (getAccessLevel() == 0)
				&& (getMode() != 3)
				&&  pn.getStatus() != null && pn.getStatus().getCode().equals("20") && pn.getID() > 0 ) {
    		try {
    			isBtnUndoEnabled = ProxyAppServer.getInstance().getScanMgr().getCountUniqueItemForPackingNote(pn.getID()) > 0;
    		} catch (Exception e){
    			ExceptionHandler.handle(e);    				
    		}
    	}
    	btnUndoOutScan.setEnabled(isBtnUndoEnabled && !isCustomerPackingNote());
		// Hidden when opened from the multi-read outscan, like the add-outscan and pool buttons.
		btnUndoOutScan.setVisible(!calledFromOutscanMultiRead);
	}
		
	public void actionGoToPreviousScreen() {
		actionGoToPreviousScreen(false);
	}

}
