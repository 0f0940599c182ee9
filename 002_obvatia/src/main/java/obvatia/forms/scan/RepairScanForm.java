/*
 * Repair scan: shows the scanned garment's customer, product and status, and lets the user queue
 * repairs for it. Each F5 adds a RepairHistory to RepairTablePanel's list of unsaved repairs and
 * to its table at once. saveRepairs sends that list to the server, and it runs before each new
 * garment is loaded, on F6 and when the form is destroyed. The uniqueItem field is shared between
 * the form and the inner table, whose rows are that garment's repairs of today in the current
 * business unit. The F11 button exists only when the plant has the VARIABLESERVICES module, so
 * every use of it is guarded by hasVariableServices.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.models.scan.RepairHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The repair scan (scan type 3): the garment read is shown with its repairs of the day, and the
 * repairs made on it are registered; they are saved when the next garment is read or on F6.
 */
public class RepairScanForm extends JGenericScanPanel {

	private transient ABSResourceBundle res;

	private JABSRedisplayCustomer txtCustomer;
	private JABSRedisplayField txtProduct;
	private JABSRedisplayField txtStatus;
	private RepairTypeComboBox cmbRepairType;
	private JABSNumberTextField txtQuantity;
	private RepairTablePanel repairTablePanel;

	private JScanButton btnPutFlag;
	private JScanButton btnAddRepair;
	private JScanButton btnSaveRepairs;
	private JScanButton btnVariableCharges;
	/**
	 * Set once in initialize. When false, btnVariableCharges stays null.
	 */
	private boolean hasVariableServices;

	/**
	 * The garment scanned last, and null before the first scan. Both actionAddRepair and the
	 * table's getCollection depend on it.
	 */
	private UniqueItem uniqueItem;

	public RepairScanForm(Frame f) throws Exception {
		// initialize must come before jbInit, which lays out the components it creates. The
		// toolbar then uses the module flag that initialize sets.
		super(f, 3);
		initialize();
		jbInit();
		setTitle(res.getString("titleRepairScan"));
		addToToolBar(btnPutFlag);
		addToToolBar(btnAddRepair);
		addToToolBar(btnSaveRepairs);
		if (hasVariableServices) {
			addToToolBar(btnVariableCharges);
		}
		scanStart();
	}

	private void initialize() {
		res = ABSResourceBundle.getBundle("MaintainUnique_Res");
		txtCustomer = new JABSRedisplayCustomer(parentFrame, "RepairScan");
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtProduct = new JABSRedisplayField();
		txtStatus = new JABSRedisplayField();
		cmbRepairType = RepairTypeComboBox.createComboBox();
		cmbRepairType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtQuantity = new JABSNumberTextField();
		txtQuantity.setPositive(true);
		txtQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// Quantity starts at 1 and returns to 1 after each repair is added.
		txtQuantity.setValue(1);
		repairTablePanel = new RepairTablePanel();
		repairTablePanel.setPreferredSize(new Dimension(600, 200));

		btnPutFlag = new JScanButton(KeyEvent.VK_F3, res.getString("btnPutFlag"), new JGenericScanPanel.PutFlagAction());
		btnPutFlag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/placeflag.gif"));
		btnAddRepair = new JScanButton(KeyEvent.VK_F5, res.getString("btnRegisterRepair"), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				actionAddRepair();
			}
		});
		btnSaveRepairs = new JScanButton(KeyEvent.VK_F6, res.getString("btnSaveRepairs"), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveRepairs();
			}
		});
		// If the module check fails, the error is reported and the flag stays false, so the screen
		// works without the F11 button.
		try {
			hasVariableServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (hasVariableServices) {
			btnVariableCharges = new JScanButton(KeyEvent.VK_F11, res.getString("titleServiceCharges"), new JGenericScanPanel.VariableChargesAction());
		}
	}

	private void jbInit() {
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		int lineNo = 1;
		gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(new JLabel(res.getString("colCustomer")), lineNo, 1);
		gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(new JLabel(res.getString("colProduct")), lineNo, 1);
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(new JLabel(res.getString("colStatus")), lineNo, 1);
		gridBagPanel.addFilledComponent(txtStatus, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(new JLabel(res.getString("colRepairType")), lineNo, 1);
		gridBagPanel.addComponent(cmbRepairType, lineNo, 2);
		gridBagPanel.addComponent(new JLabel(res.getString("colQuantity")), lineNo, 3);
		gridBagPanel.addComponent(txtQuantity, lineNo, 4);

		contentPanel.setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(gridBagPanel, BorderLayout.NORTH);
		innerPanel.add(repairTablePanel, BorderLayout.CENTER);
		contentPanel.add(innerPanel, BorderLayout.CENTER);
	}

	/** The repairs of the garment read: those of the day and those not yet saved. */
	public RepairTablePanel getRepairTablePanel() {
		return repairTablePanel;
	}

	protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception {
		// the repairs of the previous garment are saved first
		saveRepairs();
		// The full UniqueItem is loaded because the repairs added next copy its product, customer
		// and ownership from it.
		uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(uniqueItemScanInfo.getId());
		Customer customer = null;
		// A customer is shown only when the scan carries a positive customer number. Otherwise
		// null clears the customer field.
		if (uniqueItemScanInfo.getCustomerNumber() > 0) {
			customer = new Customer(uniqueItemScanInfo.getCustomerID());
			customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
			customer.setName(uniqueItemScanInfo.getCustomerName());
		}
		txtCustomer.setCustomer(customer);
		txtProduct.setText(uniqueItemScanInfo.getProductCode(), uniqueItemScanInfo.getProductDescription());
		txtStatus.setText(uniqueItemScanInfo.getStatusDescription());
		// Reloads the table from the server for the new garment, with the saved repairs only.
		repairTablePanel.populate();
	}

	protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception {
		// Only the business-unit check runs here. Whenever it returns normally, the garment is
		// accepted.
		super.validateCurrentBusinessUnit(newUniqueItemScanInfo);
		return true;
	}

	protected void scanStart() {
		btnPutFlag.setEnabled(false);
		btnAddRepair.setEnabled(false);
		btnSaveRepairs.setEnabled(false);
		if (hasVariableServices) {
			btnVariableCharges.setEnabled(false);
		}
	}

	protected void scanEnd() {
		// The buttons are enabled exactly when the last scan found a garment, and disabled again
		// by scanStart.
		boolean found = uniqueItemScanInfo != null;
		btnPutFlag.setEnabled(found);
		btnAddRepair.setEnabled(found);
		btnSaveRepairs.setEnabled(found);
		if (hasVariableServices) {
			btnVariableCharges.setEnabled(found);
		}
	}

	/** The repair chosen is added to the repairs of the garment (saved later). */
	private void actionAddRepair() {
		RepairType repairType = (RepairType) cmbRepairType.getSelectedItem();
		// Nothing is added without a scanned garment, a chosen repair type and a quantity above
		// zero.
		if (uniqueItem == null || repairType == null || txtQuantity.getValue() <= 0) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		RepairHistory rh = new RepairHistory();
		rh.setUniqueItem(uniqueItem);
		rh.setPrimaryID(uniqueItem.getPrimaryID());
		Product product = uniqueItem.getProduct();
		rh.setProduct(product);
		rh.setCustomer(uniqueItem.getCustomer());
		rh.setCustomerOwned(uniqueItem.isCustomerOwned());
		rh.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		rh.setRepairType(repairType);
		rh.setQuantity((int) txtQuantity.getValue());
		// The time spent defaults to the repair type's default time.
		rh.setMinutes(repairType.getDefaultTime());
		rh.setRepairDate(new Timestamp(cal.getTimeInMillis()));
		// Year, week and day come from the default Calendar. The week number follows the default
		// locale's rules, and DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		rh.setYear(cal.get(Calendar.YEAR));
		rh.setWeek(cal.get(Calendar.WEEK_OF_YEAR));
		rh.setDay(cal.get(Calendar.DAY_OF_WEEK));
		// Added both to the unsaved list, which saveRepairs sends, and to the table model, so it
		// shows right away without a trip to the server.
		repairTablePanel.getNotSavedRepairHistoryList().add(rh);
		repairTablePanel.getTableModel().addObject(rh);
		txtQuantity.setValue(1);
	}

	/** The repairs not yet saved are stored. */
	private void saveRepairs() {
		ArrayList notSaved = repairTablePanel.getNotSavedRepairHistoryList();
		try {
			// Each repair is removed from the list only after its create succeeds. If the second
			// of three fails, the first is saved and two remain, to be tried again on the next
			// save.
			while (!notSaved.isEmpty()) {
				ProxyAppServer.getInstance().getScanMgr().genericCreate((RepairHistory) notSaved.get(0));
				notSaved.remove(0);
			}
		} catch (Exception e) {
			// The error is reported and not thrown, so a scan or a close goes on with the unsaved
			// repairs still listed.
			ExceptionHandler.handle(e);
		}
	}

	public boolean actionDestroy() {
		// Queued repairs are saved before the form closes. The instruction screen of the customer
		// field is closed before the form itself.
		saveRepairs();
		txtCustomer.disposeInstructionsScreen();
		return super.actionDestroy();
	}

	/**
	 * The repairs of the garment read: the repairs of the day from the server and the repairs
	 * registered but not yet saved.
	 */
	public class RepairTablePanel extends JABSTablePanel {

		/**
		 * Shared with the outer form, which adds to it and empties it. The table only hands it
		 * out.
		 */
		private final ArrayList notSavedRepairHistoryList = new ArrayList();

		RepairTablePanel() {
			// No buttons and no toolbar. After populate no row is selected.
			super(false, 0);
			setNoToolBar();
			setSelectFirstLineAfterPopulate(false);
		}

		/** The repairs registered and not yet saved (they are saved with the next garment). */
		public ArrayList getNotSavedRepairHistoryList() {
			return notSavedRepairHistoryList;
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// Before the first scan the table is empty, and the server is not asked.
			if (uniqueItem == null) {
				return new ArrayList();
			}
			// Repairs of the current business unit for this garment dated today. Today's date is
			// converted to the long form the server call takes, using ABSUtil.
			return ProxyAppServer.getInstance().getScanMgr().getRepairsForUniqueItem(ABSSettings.getCurrentBusinessUnit().getID(),
					uniqueItem.getID(), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
		}

		protected IABSTableModel initTableModel() {
			return new RepairHistoryTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Six columns, where column i shows model column i at widths[i]. The array length
			// decides the number of columns.
			int[] widths = {130, 200, 60, 60, 80, 80};
			for (int i = 0; i < widths.length; i++) {
				tcm.addColumn(new TableColumn(i, widths[i]));
			}
			return tcm;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}
}
