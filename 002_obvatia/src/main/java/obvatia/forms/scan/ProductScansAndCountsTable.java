/*
 * Shows the scans and counts of one selected distribution point in a toolbar table and opens the
 * outscan, pool outscan and count windows from it. A caller sets the processing business unit and
 * plant department, and the internal ones too when the plant has the INTERNALCALC module, then
 * passes a ScanAndCount to loadProductsGrid. getCollection turns that state into selection
 * criteria and asks the application server's scan manager for the rows. Each toolbar action closes
 * the parent form's comm ports and opens its window. As that window closes, the customer record
 * and grid are reloaded and openCommPortsIfCustomerTab is called.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ScanAndCount;
import obvatia.forms.MainFrame;
import obvatia.models.scan.ProductScansAndCountsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Subclasses supply the no-argument loadProductsGrid and may override reLoadCustomerRecord, which
 * is empty here. The parent presentation object is cast to JComplenenessCheckScansAndCountsForm in
 * every action, so the panel only works inside that form.
 */
public abstract class ProductScansAndCountsTable extends JABSTablePanel implements IScansAndCountsTable {

	/**
	 * Filled in createActionsAndButtons and used there for the button captions; transient, so it
	 * is not serialized with the panel.
	 */
	private transient ABSResourceBundle res;

	protected JABSButton btnOutscan;
	protected JABSButton btnCount;
	protected JABSButton btnLoadProducts;
	protected JABSButton btnOutscanPool;

	protected AbstractAction actionOutscan = null;
	protected AbstractAction actionOutscanPool = null;
	protected AbstractAction actionCount = null;
	protected AbstractAction actionLoadProducts = null;

	/**
	 * The window each action opens is kept here so a still-visible one is closed before a new one
	 * is built, and so actionDestroy can dispose it.
	 */
	protected OutScanSortBatchCountFrame countFrame;
	protected OutscanDialog outScanDlg;
	protected OutscanPoolDialog outScanPoolDlg;
	/**
	 * Guards the lazy module lookup in hasInternalCalc, so the server is asked at most once per
	 * panel.
	 */
	private boolean sysSettingsRead = false;
	private boolean hasInternalCalc;

	/**
	 * Last non-null selection given to loadProductsGrid(ScanAndCount); getCollection and
	 * buildSelectionCriteria read it, and actionOutScanPool sets its customer.
	 */
	private ScanAndCount scanAndCount;
	private BusinessUnit businessUnitProcessing;
	private PlantDepartment plantDepartmentProcessing;
	private BusinessUnit businessUnitInternal;
	private PlantDepartment plantDepartmentInternal;
	
	private Customer customer;

	public ProductScansAndCountsTable(JABSPresentationObject presObj) {
		super(true, 96, true);
		setParentPresentationObject((JABSPresentationObjectGeneric) presObj);
		// The Load Products button starts disabled and is enabled only through
		// setLoadButtonEnabled, because refreshToolbar disables it again each time.
		btnLoadProducts.setEnabled(false);
	}

	protected void refreshToolbar() {
		super.refreshToolbar();
		// Access level 0 is the only level that enables Outscan and Count; any other level
		// disables both on every refresh.
		boolean fullAccess = (getAccessLevel() == 0);

		boolean gridFilled = (tableModel.getRowCount() != 0);
		if (btnOutscan != null)
			btnOutscan.setEnabled(fullAccess);
		if (btnCount != null)
			btnCount.setEnabled(fullAccess);

		// Always disabled on refresh, whatever the access level or grid contents.
		if (btnLoadProducts != null)
			btnLoadProducts.setEnabled(false);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	public JABSButton getBtnOutscanPool() {
		return btnOutscanPool;
	}
	
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	
	public Customer getCustomer() {
		return this.customer;
	}
	
	public JABSButton getBtnLoadProducts() {
	    return btnLoadProducts;
	}

	protected class OutscanAction extends AbstractAction {
		public OutscanAction() {
		}

		public void actionPerformed(ActionEvent e) {
			actionOutScan();
		}
	}

	protected class OutscanPoolAction extends AbstractAction {
		public OutscanPoolAction() {
		}

		public void actionPerformed(ActionEvent e) {
			actionOutScanPool();
		}
	}

	protected class CountAction extends AbstractAction {
		public CountAction() {
		}

		/**
		 * Errors from the count window are shown in a dialog over the parent frame with the
		 * exception text as message.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				actionCount();
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, ex.toString(),
						getParentFrame());
			}
		}
	}

	/**
	 * Asks the server whether the current business unit's plant has the INTERNALCALC module. If
	 * the call throws, the error is handled, hasInternalCalc keeps its earlier value (false on
	 * first use), and sysSettingsRead is still set, so the lookup is not retried.
	 */
	private void readModulesAndSystemSettings() {
		try {
			hasInternalCalc = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"INTERNALCALC");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		sysSettingsRead = true;
	}

	/**
	 * Reads the module flag on first use only. The result decides whether the internal unit and
	 * department are required in getCollection and added to the criteria.
	 */
	protected boolean hasInternalCalc() {
		if (!sysSettingsRead)
			readModulesAndSystemSettings();
		return hasInternalCalc;
	}

	protected void createActionsAndButtons() {
		super.createActionsAndButtons();

		// All button captions come from this bundle, prefixed with their function key.
		res = ABSResourceBundle
				.getBundle("ComplenenessCheckScansAndCounts_Res");

		// button Outscan
		btnOutscan = new JABSButton(true);
		btnOutscan.setText("F7 " + res.getString("btnOutscan"));
		btnOutscan.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/outscan.gif"));
		actionOutscan = new OutscanAction();

		// The last argument true binds the action to the key release, not the press, of F7; the
		// other three buttons use the same form.
		linkActionToButton(actionOutscan, btnOutscan, KeyStroke.getKeyStroke(
				KeyEvent.VK_F7, 0, true));

		// button Outscan by Pool
		btnOutscanPool = new JABSButton(true);
		btnOutscanPool.setName("btnOutscanPool");
		btnOutscanPool.setText("F12 " + res.getString("btnOutscanPool"));
		btnOutscanPool.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/outscan.gif"));
		actionOutscanPool = new OutscanPoolAction();

		linkActionToButton(actionOutscanPool, btnOutscanPool, KeyStroke
				.getKeyStroke(KeyEvent.VK_F12, 0, true));

		// The pool button is shown only when the workstation setting for outscan pool items is
		// above zero. It stays disabled until products are loaded by LoadProductsAction or
		// actionOutScanPool.
		btnOutscanPool.setVisible(ABSSettings.getWorkstationSettings()
				.getOutscanPoolItems() > 0);
		btnOutscanPool.setEnabled(false);

		// button Count
		btnCount = new JABSButton(true);
		btnCount.setText("F9 " + res.getString("btnCount"));
		btnCount.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/soilcountentry.gif"));
		actionCount = new CountAction();
		linkActionToButton(actionCount, btnCount, KeyStroke.getKeyStroke(
				KeyEvent.VK_F9, 0, true));

		// button Load Products
		btnLoadProducts = new JABSButton(true);
		btnLoadProducts.setText("F3 " + res.getString("btnLoadProducts"));
		btnLoadProducts.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Process.gif"));

		actionLoadProducts = new LoadProductsAction();
		linkActionToButton(actionLoadProducts, btnLoadProducts, KeyStroke
				.getKeyStroke(KeyEvent.VK_F3, 0, true));
	}

	/**
	 * Toolbar order is Outscan, Count, Load Products, Outscan by Pool.
	 */
	protected ArrayList getButtonsToolBarSpecial() {
		ArrayList tbList = new ArrayList();
		tbList.add(btnOutscan);
		tbList.add(btnCount);
		tbList.add(btnLoadProducts);
		tbList.add(btnOutscanPool);

		return tbList;
	}

	/**
	 * Builds the server query for the current selection. It works on the result of makeCopy, or a
	 * fresh SelectionCriteria when none is given, so the passed object is not edited directly.
	 */
	private SelectionCriteria buildSelectionCriteria(SelectionCriteria conditions) throws Exception {
		SelectionCriteria sc = null;

		if (conditions != null)
			sc = (SelectionCriteria) conditions.makeCopy();

		if (sc == null)
			sc = new SelectionCriteria();

		// Each field this method sets is first removed from the criteria, so a field never appears
		// twice and stale values from the caller are replaced. The three internal fields are
		// removed and re-added only when INTERNALCALC is present.
		SelectionCriteria.ConditionObject co = null;

		// Elimino el conditiono de customerId 
		co = sc.getConditionForField("CUSTOMER_ID");
		if (co != null)
			sc.removeCondition(co);

		// Elimino el conditiono de distributionPoint
		co = sc.getConditionForField("DISTRIBUTION_POINT_ID");
		if (co != null)
			sc.removeCondition(co);
		
		// Elimino el conditiono de DeliveryPoint
		co = sc.getConditionForField("DELIVERY_POINT_ID");
		if (co != null)
			sc.removeCondition(co);

		// Elimino el conditiono de NEXT_DELIVERY_DATE
		co = sc.getConditionForField("NEXT_DELIVERY_DATE");
		if (co != null)
			sc.removeCondition(co);

		// Elimino el conditiono de processing plant id
		co = sc.getConditionForField("PROCESSING_PLANT_ID");
		if (co != null)
			sc.removeCondition(co);

		// Elimino el conditiono de processing business unit id
		co = sc
				.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
		if (co != null)
			sc.removeCondition(co);

		// Elimino el conditiono de processing plant deparment id
		co = sc
				.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
		if (co != null)
			sc.removeCondition(co);

		// Internal calc
		if (hasInternalCalc()) {
			// Elimino el conditiono de internal plant id
			co = sc.getConditionForField("INTERNAL_PLANT_ID");
			if (co != null)
				sc.removeCondition(co);

			// Elimino el conditiono de internal business unit id
			co = sc
					.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
			if (co != null)
				sc.removeCondition(co);

			// Elimino el conditiono de internal plant deparment id
			co = sc
					.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
			if (co != null)
				sc.removeCondition(co);
		}

		// Customer, distribution point and delivery point are all taken from the selected
		// distribution point, and the date from the ScanAndCount. These chains, like the unit and
		// department lookups below, need non-null objects; getCollection checks the fields first.
		sc.addCondition("CUSTOMER_ID",
				1, scanAndCount.getDistributionPoint()
				.getDepartment().getCustomer().getID(),
				9);
		
		sc.addCondition("DISTRIBUTION_POINT_ID",
				1, scanAndCount
						.getDistributionPoint().getID(),
				9);

		sc.addCondition("DELIVERY_POINT_ID",
				1, scanAndCount
				.getDistributionPoint().getDeliveryPoint().getID(),
				9);

		sc.addCondition("NEXT_DELIVERY_DATE",
				1, scanAndCount
						.getNextDeliveryDate(),
				9);

		sc.addCondition("PROCESSING_PLANT_ID",
				1, businessUnitProcessing
						.getPlant().getID(), 9);

		sc.addCondition("PROCESSING_BUSINESSUNIT_ID",
				1, businessUnitProcessing
						.getID(), 9);

		sc.addCondition("PROCESSING_PLANTDEPARTMENT_ID",
				1, plantDepartmentProcessing
						.getID(), 9);

		if (hasInternalCalc()) {
			sc.addCondition("INTERNAL_PLANT_ID",
					1, businessUnitInternal
							.getPlant().getID(), 9);

			sc.addCondition("INTERNAL_BUSINESSUNIT_ID",
					1, businessUnitInternal
							.getID(), 9);

			sc.addCondition("INTERNAL_PLANTDEPARTMENT_ID",
					1, plantDepartmentInternal
							.getID(), 9);
		}

		return sc;
	}

	/**
	 * Returns null instead of querying while the selection is incomplete. For example, with a
	 * ScanAndCount and processing unit set but no processing department, no server call is made.
	 */
	public Collection getCollection(SelectionCriteria conditions)
			throws Exception {
		// Si no tengo nueva seleccion, no busco productos
		if (scanAndCount == null || businessUnitProcessing == null
				|| plantDepartmentProcessing == null)
			return null;
		// With INTERNALCALC, both internal unit and internal department are required as well;
		// without it they may stay null.
		if (hasInternalCalc()
				&& (businessUnitInternal == null || plantDepartmentInternal == null))
			return null;

		SelectionCriteria sc = buildSelectionCriteria(conditions);
		return ProxyAppServer.getInstance().getScanMgr()
				.getScansAndCountsPerDistributionPoint(sc);
	}

	public void deleteRecord(long id) throws Exception {
	}


	protected IABSTableModel initTableModel() {
		return new ProductScansAndCountsTableModel();
	}

	/**
	 * The first argument of each TableColumn is the model column index. Model columns 3 and 5 are
	 * not shown, and model column 10 is displayed between 7 and 8.
	 */
	protected TableColumnModel initTableColumnModel() {

		TableColumnModel tcm = new DefaultTableColumnModel();

		tcm.addColumn(new TableColumn(0, 60));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 70));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(6, 60));
		tcm.addColumn(new TableColumn(7, 60));
		tcm.addColumn(new TableColumn(10, 60));
		tcm.addColumn(new TableColumn(8, 60));
		tcm.addColumn(new TableColumn(9, 60));
		tcm.addColumn(new TableColumn(11, 60));

		return tcm;
	}

	public void setLoadButtonEnabled(boolean enable) {
		btnLoadProducts.setEnabled(enable);

	}

	/**
	 * Replaces any visible count window, then closes the comm ports before the new window opens.
	 * On close the subclass hook reloads the customer record and grid and calls
	 * openCommPortsIfCustomerTab, but only when the frame's own actionClose returns true.
	 */
	private void actionCount() {
		try {

			if (countFrame != null && countFrame.isVisible()) {
				countFrame.setVisible(false);
				countFrame.dispose();
				countFrame = null;
			}

			((JComplenenessCheckScansAndCountsForm) getParentPresentationObject()).closeCommPorts();
			
			// A missing unit or department is passed to the count frame as -1 rather than null.
			long processingBusinessUnitId = -1L;
			if (businessUnitProcessing != null)
				processingBusinessUnitId = businessUnitProcessing.getID();
			long internalBusinessUnitId = -1L;
			if (businessUnitInternal != null)
				internalBusinessUnitId = businessUnitInternal.getID();
			long processingPlantDepartmentId = -1L;
			if (plantDepartmentProcessing != null)
				processingPlantDepartmentId = plantDepartmentProcessing.getID();
			long internalPlantDepartmentId = -1L;
			if (plantDepartmentInternal != null)
				internalPlantDepartmentId = plantDepartmentInternal.getID();

			countFrame = new OutScanSortBatchCountFrame(null, null, null, null) {
				public boolean actionClose() {
					if (super.actionClose()) {
						ProductScansAndCountsTable.this.reLoadCustomerRecord();
						ProductScansAndCountsTable.this.loadProductsGrid();
						((JComplenenessCheckScansAndCountsForm) ProductScansAndCountsTable.this.getParentPresentationObject()).openCommPortsIfCustomerTab();
						return true;
					}
					return false;
				}
			};
			countFrame.setPreferredSize(new Dimension(950, 600));
			// Population is held off while the parameters, distribution point and delivery date
			// are set. It is then released and forced once with all values in place.
			countFrame.setDoNotPopulate(true);

			countFrame.setScansAndCountsParameters(processingBusinessUnitId,
					internalBusinessUnitId, processingPlantDepartmentId,
					internalPlantDepartmentId);
			DistributionPoint dp = ((JComplenenessCheckScansAndCountsForm) getParentPresentationObject())
					.getSelectedDistributionPoint();
			if (dp != null) {
				// The department of the selected distribution point gets the form's selected
				// customer before being handed to the frame; with no distribution point, no
				// department is set and null is passed.
				dp.getDepartment().setCustomer(((JComplenenessCheckScansAndCountsForm) getParentPresentationObject()).getSelectedCustomer());
				countFrame.setDepartment(dp.getDepartment());
			}
			countFrame.setDistributionPoint(dp, true);

			countFrame.pack();
			countFrame.setLocationRelativeTo(getParentFrame());

			countFrame.getTxtDeliveryDate().setDate(((JComplenenessCheckScansAndCountsForm) getParentPresentationObject()).getDateFromCustomerTab());

			countFrame.setDoNotPopulate(false);

			countFrame.forcePopulate();

			countFrame.setVisible(true);

		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}

	/**
	 * Same pattern as actionCount, split over two hooks: actionsBeforeClosing reloads the customer
	 * record and grid, and actionClose calls openCommPortsIfCustomerTab only when closing
	 * succeeded.
	 */
	private void actionOutScan() {
		try {

			if (outScanDlg != null && outScanDlg.isVisible()) {
				outScanDlg.setVisible(false);
				outScanDlg.dispose();
			}

			((JComplenenessCheckScansAndCountsForm) getParentPresentationObject()).closeCommPorts();
			
			outScanDlg = new OutscanDialog(MainFrame.getInstance()) {

				public boolean actionsBeforeClosing() {
					if (super.actionsBeforeClosing()) {
						ProductScansAndCountsTable.this.reLoadCustomerRecord();
						ProductScansAndCountsTable.this.loadProductsGrid();
						return true;
					}
					return false;
				}
			
				public boolean actionClose() {
					boolean b = super.actionClose();
					if (b) 
						((JComplenenessCheckScansAndCountsForm) 
								ProductScansAndCountsTable.this.getParentPresentationObject()).openCommPortsIfCustomerTab();
					return b;		
				}
			};

			outScanDlg.setLocationRelativeTo(getParentFrame());

			outScanDlg.setVisible(true);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}

	/**
	 * Returns only the grid rows whose product is a unique pool item; an empty grid gives an empty
	 * list. The pool dialog receives this list.
	 */
	public ArrayList<ScanAndCount> getFilteredScansAndCounts() {
		Iterator<ScanAndCount> it = getTableModel().getDataArray().iterator();
		ArrayList<ScanAndCount> listProductsWithUniquePoolItem = new ArrayList<ScanAndCount>();
		while (it.hasNext()) {
			ScanAndCount sac = it.next();

			if (sac.isProductUniquePoolItem()) {
				listProductsWithUniquePoolItem.add(sac);
			}
		}
		return listProductsWithUniquePoolItem;
	}

	/**
	 * If the grid is empty it is loaded first and the pool button enabled, so the filtered list
	 * given to the dialog is based on loaded rows. It needs scanAndCount set by
	 * loadProductsGrid(ScanAndCount); any exception here is shown in an error dialog.
	 */
	private void actionOutScanPool() {
		try {
			if (outScanPoolDlg != null && outScanPoolDlg.isVisible()) {
				outScanPoolDlg.setVisible(false);
				outScanPoolDlg.dispose();
			}

			((JComplenenessCheckScansAndCountsForm) getParentPresentationObject())
					.closeCommPorts();
			if (this.getTableModel().getDataArray()
					.size() == 0) {
				this.loadProductsGrid();
				btnOutscanPool.setEnabled(true);
			}
			
			// The ScanAndCount passed to the pool dialog carries the customer last given to
			// setCustomer.
			this.scanAndCount.setCustomer(this.getCustomer());
			
			outScanPoolDlg = new OutscanPoolDialog(MainFrame.getInstance(),
					scanAndCount, getFilteredScansAndCounts(), this) {

				public boolean actionsBeforeClosing() {
					if (super.actionsBeforeClosing()) {
						ProductScansAndCountsTable.this.reLoadCustomerRecord();
						ProductScansAndCountsTable.this.loadProductsGrid();
						return true;
					}
					return false;
				}
			
				public boolean actionClose() {
					boolean b = super.actionClose();
					if (b) 
						((JComplenenessCheckScansAndCountsForm) ProductScansAndCountsTable.this.getParentPresentationObject()).openCommPortsIfCustomerTab();
					return b;		
				}
				
			};

			outScanPoolDlg.setLocationRelativeTo(getParentFrame());

			outScanPoolDlg.setVisible(true);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}

	public abstract void loadProductsGrid();

	/**
	 * Compares with the selection last passed to loadProductsGrid, including null. Two nulls count
	 * as the same, one null as different, otherwise equals decides.
	 */
	public boolean isSameSelection(ScanAndCount newSc) {
		if ((preScanAndCount == null) && (newSc == null))
			return true;
		if ((preScanAndCount != null) && (newSc != null))
			return preScanAndCount.equals(newSc);
		return false;
	}

	
	/**
	 * Unlike scanAndCount, this also records a null selection, so isSameSelection can tell a
	 * cleared grid from a loaded one.
	 */
	private ScanAndCount preScanAndCount = null;

	/**
	 * A null selection empties the rows and footer and returns, leaving scanAndCount at its last
	 * value. Otherwise the selection is stored, populate is called with no extra conditions, and
	 * the footer and row counter are shown.
	 */
	public void loadProductsGrid(ScanAndCount scanAndCount) {
		preScanAndCount = scanAndCount;
		if (scanAndCount == null) {
			getTableModel().removeAllRows();
			this.removeFooter();
			return;
		}
		this.scanAndCount = scanAndCount;

		this.populate(null);

		this.addFooter();
		
		this.displayCounterInFaddingLabel();
		
	}

	protected class LoadProductsAction extends AbstractAction {
		public LoadProductsAction() {
			super();
		}

		/**
		 * Loading products is what makes the pool outscan usable, so the pool button is enabled
		 * after each load.
		 */
		public void actionPerformed(ActionEvent e) {
			ProductScansAndCountsTable.this.loadProductsGrid();
			btnOutscanPool.setEnabled(true);
		}
	}

	@Override
	public boolean actionDestroy() {
		return actionDestroy(false); 
	}
	
	
	
	/**
	 * Disposes the count and outscan windows before the inherited teardown runs.
	 */
	@Override
	public boolean actionDestroy(boolean poolJPO) {
		if (countFrame != null)
			countFrame.dispose();
		if (outScanDlg != null)
			outScanDlg.dispose();
		return super.actionDestroy(poolJPO);
	}

	/**
	 * Empty hook that every window's close path calls before reloading the grid.
	 */
	protected void reLoadCustomerRecord() {}

	
	/**
	 * Left empty; the grid is reloaded through loadProductsGrid instead.
	 */
	@Override
	public void actionRefreshGrid() {
		
	}

	/**
	 * This and the three setters below only store the value. getCollection reads them on the next
	 * grid load, so they must be set before loadProductsGrid for the query to run.
	 */
	@Override
	public void setBusinessUnitProcessing(BusinessUnit businessUnitProcessing) {
		this.businessUnitProcessing = businessUnitProcessing;

	}

	@Override
	public void setPlantDepartmentProcessing(
			PlantDepartment plantDepartmentProcessing) {
		this.plantDepartmentProcessing = plantDepartmentProcessing;

	}

	@Override
	public void setBusinessUnitInternal(BusinessUnit businessUnitInternal) {
		this.businessUnitInternal = businessUnitInternal;

	}

	@Override
	public void setPlantDepartmentInternal(
			PlantDepartment plantDepartmentInternal) {
		this.plantDepartmentInternal = plantDepartmentInternal;

	}

}
