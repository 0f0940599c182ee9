/*
 * Base table of the batch delivery note screen, listing delivery scans not yet processed. The
 * screen pushes its choices in through the setters: customer, plant department, processing side
 * and business units. makeSelectionCriteria turns those choices into server conditions, and
 * getCollection asks the delivery manager for the rows. fireSelectionChanged only reloads when the
 * new conditions differ from those last read, and gridRefresh forces a reload. Settings and
 * license modules are read lazily once and then cached. Subclasses supply the date limit and hand
 * the selected scan to the row dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dto.DTOBatchDeliveryNote;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Base of the tables of the batch delivery note screen: the outscanned items (delivery scans) not
 * yet on a delivery note, read per table type (1 all, 2 day, 3 route, 4 customer) with the
 * plant department and business units chosen on the screen.
 */
public abstract class BatchDeliveryNoteAbstractTable extends JABSTablePanel implements BatchDeliveryNoteParentTable {

	private static final Logger log = Logger.getLogger(BatchDeliveryNoteAbstractTable.class);

	/** The kind of rows the server reads: 1 all, 2 day, 3 route, 4 customer. */
	protected int tableType;

	// settings and modules, read on first use (the header panel asks for them while the
	// table is being built)
	private Boolean scanByRoute;
	/**
	 * Each Boolean is null until first read; after that the cached value is used for the table's
	 * life, including a false stored after a failed read.
	 */
	private Boolean internalCalc;
	private Boolean outScanNoDelivery;
	private Boolean customerEUT;

	private Customer customer;
	/**
	 * -1 means no department; only values above 0 become a condition.
	 */
	private long plantDepartmentId = -1;
	private boolean processingPlantDepartment = true;
	private BusinessUnit businessUnitProcessing;
	private BusinessUnit businessUnitInternal;

	/** The conditions of the rows shown, null when the rows must be read again. */
	private SelectionCriteria prevSelectionCriteria;

	/**
	 * Made lazily by getContainerStickerSettings and kept, so sticker settings persist between
	 * prints from this table.
	 */
	private ContainerStickerSettings containerStickerSettings;

	public BatchDeliveryNoteAbstractTable(JABSPresentationObject parentDataEntryForm, int tableType,
			boolean isMaster, int currentConfig) {
		super(isMaster, currentConfig);
		this.tableType = tableType;
		// The parent must be a JABSPresentationObjectGeneric or null, otherwise this cast throws.
		setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
		if (parentDataEntryForm != null) {
			setAccessLevel(parentDataEntryForm.getAccessLevel());
		}
	}

	/** The date the rows are limited to, null for no limit. */
	protected abstract Date getSelectedDate();

	/** Passes the scan the dialog is opened for to the dialog. */
	protected abstract void setCurrentDeliveryScanInsideDialog(JDataEntryDialog dialog, DeliveryScan ds);

	public boolean isScanByRoute() {
		if (scanByRoute == null) {
			boolean value = false;
			try {
				value = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
			} catch (Exception e) {
				// A failed read is logged and the setting counts as off.
				ExceptionHandler.handleWithLogOnly(e, "Error reading system setting SCANBYROUTE");
			}
			scanByRoute = Boolean.valueOf(value);
		}
		return scanByRoute.booleanValue();
	}

	public boolean hasInternalCalc() {
		if (internalCalc == null) {
			internalCalc = Boolean.valueOf(hasModule("INTERNALCALC"));
		}
		return internalCalc.booleanValue();
	}

	public boolean hasOutScanNoDelivery() {
		if (outScanNoDelivery == null) {
			outScanNoDelivery = Boolean.valueOf(hasModule("OUTSCANNODELIVERY"));
		}
		return outScanNoDelivery.booleanValue();
	}

	public boolean isCustomerEUT() {
		if (customerEUT == null) {
			boolean value = false;
			try {
				// The database code is compared with the EUT customer code ignoring case; any
				// failure counts as not EUT.
				value = CustomerCode.EUT.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
			} catch (Exception e) {
				value = false;
			}
			customerEUT = Boolean.valueOf(value);
		}
		return customerEUT.booleanValue();
	}

	private boolean hasModule(String module) {
		try {
			// Modules are licensed per plant, that of the current business unit; any exception,
			// including a missing current unit, is logged and the module counts as absent.
			return ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), module);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Error reading license module " + module);
			return false;
		}
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getPlantDepartmentId() {
		return plantDepartmentId;
	}

	public void setPlantDepartmentId(long plantDepartmentId) {
		this.plantDepartmentId = plantDepartmentId;
	}

	public boolean isProcessingPlantDepartment() {
		return processingPlantDepartment;
	}

	public void setProcessingPlantDepartment(boolean processingPlantDepartment) {
		this.processingPlantDepartment = processingPlantDepartment;
	}

	public BusinessUnit getBusinessUnitProcessing() {
		return businessUnitProcessing;
	}

	public void setBusinessUnitProcessing(BusinessUnit businessUnitProcessing) {
		this.businessUnitProcessing = businessUnitProcessing;
	}

	public BusinessUnit getBusinessUnitInternal() {
		return businessUnitInternal;
	}

	public void setBusinessUnitInternal(BusinessUnit businessUnitInternal) {
		this.businessUnitInternal = businessUnitInternal;
	}

	/**
	 * The next populate reads the rows again, even when the conditions are the same.
	 */
	public void clearPrevSelectionCriteria() {
		prevSelectionCriteria = null;
	}

	/**
	 * The choices on the screen changed: the rows are read again when the conditions differ from
	 * those of the rows shown.
	 */
	public void fireSelectionChanged() {
		SelectionCriteria sc = makeSelectionCriteria();
		// While prevSelectionCriteria is null (first call, or after clearPrevSelectionCriteria)
		// populate always runs; otherwise equal conditions skip the server call.
		if (prevSelectionCriteria != null && SelectionCriteria.compareSelectionCriteria(prevSelectionCriteria, sc)) {
			return;
		}
		populate(sc);
	}

	/** Reads the rows again with the current choices. */
	public void gridRefresh() {
		// Clearing first makes fireSelectionChanged skip the comparison, so the rows are read even
		// when nothing changed.
		clearPrevSelectionCriteria();
		fireSelectionChanged();
	}

	/**
	 * The conditions the server reads the delivery scans with.
	 */
	protected SelectionCriteria makeSelectionCriteria() {
		SelectionCriteria sc = new SelectionCriteria();
		if (customer != null) {
			sc.addEqualCondition("BDN_CUSTOMER_ID", Long.valueOf(customer.getID()));
		}
		Date date = getSelectedDate();
		if (date != null) {
			sc.addEqualCondition("BDN_DATE", date);
		}
		BusinessUnit processing = businessUnitProcessing;
		// Without internal calculation the current business unit is the default processing unit;
		// with it, no processing condition is added until one is chosen.
		if (processing == null && !hasInternalCalc()) {
			processing = ABSSettings.getCurrentBusinessUnit();
		}
		if (processing != null) {
			sc.addEqualCondition("BDN_PROCESSING_BUSINESSUNIT_ID", Long.valueOf(processing.getID()));
			if (processing.getPlant() != null) {
				sc.addEqualCondition("BDN_PROCESSING_PLANT_ID", Long.valueOf(processing.getPlant().getID()));
			}
		}
		// The internal business unit only limits the rows when internal calculation is licensed;
		// otherwise it is ignored even if set.
		if (hasInternalCalc() && businessUnitInternal != null) {
			sc.addEqualCondition("BDN_INTERNAL_BUSINESSUNIT_ID", Long.valueOf(businessUnitInternal.getID()));
			if (businessUnitInternal.getPlant() != null) {
				sc.addEqualCondition("BDN_INTERNAL_PLANT_ID", Long.valueOf(businessUnitInternal.getPlant().getID()));
			}
		}
		// This condition is always sent, so the server always knows which side the plant
		// department belongs to.
		sc.addEqualCondition("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING", Boolean.valueOf(processingPlantDepartment));
		if (plantDepartmentId > 0) {
			sc.addEqualCondition("BDN_PLANT_DEPARTMENT_ID", Long.valueOf(plantDepartmentId));
		}
		return sc;
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		if (conditions == null) {
			// A null argument means the current screen choices are used.
			conditions = makeSelectionCriteria();
		}
		// the customer table shows nothing until a customer is chosen
		if (tableType == 4 && conditions.getConditionForField("BDN_CUSTOMER_ID") == null) {
			// The empty result is still recorded as the shown conditions, so repeating the same
			// choices does not query the server.
			prevSelectionCriteria = conditions;
			return new ArrayList();
		}
		ArrayList rows = ProxyAppServer.getInstance().getDeliveryMgr().getAllNotProcessedDeliveryScans(tableType, conditions);
		prevSelectionCriteria = conditions;
		log.debug("batch delivery note table " + tableType + ": " + (rows == null ? 0 : rows.size()) + " rows");
		// A null from the server becomes an empty list so callers never get null.
		return (rows == null) ? new ArrayList() : rows;
	}

	/**
	 * Plant department and business units for the completeness check, chosen the way the delivery
	 * notes are made.
	 */
	protected DTOBatchDeliveryNote determineCompletnessCheckParams() {
		long processingBusinessUnitId = -1;
		long internalBusinessUnitId = -1;
		long processingPlantDepartmentId = -1;
		long internalPlantDepartmentId = -1;
		int plantDepartmentSelection;
		// A chosen department goes to the internal or processing side and the selection is 0.
		// Otherwise the value is 6 when the screen's show-by-plant type is 1, 7 when processing,
		// else 4. Example: department 12, internal calculation, processingPlantDepartment true
		// gives internal 12 here, then processing 12 below, selection 0.
		if (plantDepartmentId > 0) {
			if (hasInternalCalc()) {
				internalPlantDepartmentId = plantDepartmentId;
			} else {
				processingPlantDepartmentId = plantDepartmentId;
			}
			plantDepartmentSelection = 0;
		} else if (getParentPresentationObject() instanceof JBatchDeliveryNote
				&& ((JBatchDeliveryNote) getParentPresentationObject()).getShowByPlantType() == 1) {
			plantDepartmentSelection = 6;
		} else if (processingPlantDepartment) {
			plantDepartmentSelection = 7;
		} else {
			plantDepartmentSelection = 4;
		}
		if (hasInternalCalc()) {
			// With internal calculation the chosen units are used, -1 when none is chosen.
			processingBusinessUnitId = businessUnitProcessing == null ? -1 : businessUnitProcessing.getID();
			internalBusinessUnitId = businessUnitInternal == null ? -1 : businessUnitInternal.getID();
			if (processingPlantDepartment) {
				processingPlantDepartmentId = plantDepartmentId;
			} else {
				internalPlantDepartmentId = plantDepartmentId;
			}
		} else {
			// Without internal calculation the current business unit is always used and the chosen
			// units are ignored.
			processingBusinessUnitId = ABSSettings.getCurrentBusinessUnit().getID();
		}
		DTOBatchDeliveryNote dto = new DTOBatchDeliveryNote();
		dto.setProcessingBusinessUnitId(processingBusinessUnitId);
		dto.setInternalBusinessUnitId(internalBusinessUnitId);
		dto.setProcessingPlantDepartmentId(processingPlantDepartmentId);
		dto.setInternalPlantDepartmentId(internalPlantDepartmentId);
		dto.setPlantDepartmentSelection(plantDepartmentSelection);
		return dto;
	}

	/**
	 * The settings of the container sticker printed from this table, made on first use.
	 */
	public ContainerStickerSettings getContainerStickerSettings() {
		if (containerStickerSettings == null) {
			containerStickerSettings = new ContainerStickerSettings();
		}
		return containerStickerSettings;
	}

	/** Prints the container sticker of the selected rows. */
	protected void printContainerSticker() {
		// The sticker is printed for every selected row of the table model.
		ContainerStickerUtil.printContainerSticker(this, MainFrame.getInstance(), getContainerStickerSettings(), false,
				getTableModel(), getTable().getSelectedRows());
	}

	/** Prints the container sticker of the selected row. */
	protected void containerSticker() {
		printContainerSticker();
	}

	/**
	 * The delivery notes are made for the object: its row goes.
	 */
	public void toBeRemovedFromTableModel(PersistentObject objectToBeRemove) throws Exception {
		if (objectToBeRemove == null) {
			return;
		}
		// The row is found by object ID; an object not in the table is ignored, and the counter
		// and buttons refresh only when a row is actually removed.
		int index = tableModel.getIndexOf(objectToBeRemove.getID());
		if (index >= 0) {
			tableModel.removeRow(index);
			displayCounter();
			refreshButtons();
		}
	}

	/**
	 * The dialog gets the route, customer and points of the selected scan before it opens.
	 */
	protected void openDialog(int mode) throws Exception {
		// The dialog is made once and reused.
		if (dataEntryDialog == null) {
			dataEntryDialog = createDataEntryDialog();
		}
		if (dataEntryDialog instanceof JDataEntryDialog) {
			// The selected scan is handed over on every open, before super.openDialog, so the
			// dialog shows the current row; the selected object must be a DeliveryScan or the cast
			// throws.
			setCurrentDeliveryScanInsideDialog((JDataEntryDialog) dataEntryDialog, (DeliveryScan) getSelectedObject());
		}
		super.openDialog(mode);
	}

	/**
	 * Shows one delivery scan of the table.
	 */
	public static class DeliveryScanDialog extends JDataEntryDialog {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");

		public DeliveryScanDialog(JABSTablePanel parentTable, int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			// Linked to its table after the super call, since the super constructor takes only the
			// access level and model.
			this.tablePanel = parentTable;
			setTitleForm(res.getString("titleDeliveryScan"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JDeliveryScan();
		}
	}
}
