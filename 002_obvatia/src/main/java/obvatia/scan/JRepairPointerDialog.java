/*
 * A modal dialog that lists the repair pointers of one garment and, when editable, registers a new
 * one. showRepairs loads the item and its repairs for the current business unit into the table,
 * and prepareToScan resets the input fields. actionRegister creates a RepairHistory from the item
 * and the inputs, tells the outscan form when there is one, and then either closes or reloads. The
 * repairs list is shared with the inner RepairTable, which returns it as its collection when it is
 * populated.
 */
package obvatia.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.scan.OutScanForm;
import obvatia.forms.scan.RepairTypeComboBox;
import obvatia.models.scan.RepairHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSExitButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The repair pointers of a garment: the repairs registered for it in the business unit, and,
 * when editable, a repair to register (the garment then goes to repair instead of out).
 */
public class JRepairPointerDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private final boolean editable;
	/** The outscan the garment was scanned in, null from other screens. */
	private final OutScanForm outScanForm;
	/** The dialog closes once a repair is registered. */
	private final boolean closeAfterRegistering;

	private JABSRedisplayField txtPrimaryID;
	private RepairTypeComboBox cmbRepairType;
	private JABSNumberTextField txtQuantity;
	private JABSButton btnRegister;
	private RepairTable repairTable;

	private UniqueItem uniqueItem;
	/**
	 * Starts empty, so the table shows nothing before the first showRepairs.
	 */
	private ArrayList repairs = new ArrayList();

	public JRepairPointerDialog(Frame owner, boolean editable, OutScanForm outScanForm, String idCode, boolean closeAfterRegistering) {
		super(owner, true);
		this.editable = editable;
		this.outScanForm = outScanForm;
		this.closeAfterRegistering = closeAfterRegistering;
		// init runs only after the final fields are set, because it reads editable to decide which
		// inputs to add.
		init(idCode);
	}

	public JRepairPointerDialog(Frame owner, boolean editable, String title, String idCode) {
		// The cast selects the five-argument constructor: no outscan form, and the dialog stays
		// open after registering. A non-null title then replaces the one init set.
		this(owner, editable, (OutScanForm) null, idCode, false);
		if (title != null) {
			setTitle(title);
		}
	}

	private void init(String idCode) {
		setTitle(res.getString("titleRepairPointer"));
		txtPrimaryID = new JABSRedisplayField();
		txtPrimaryID.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		txtPrimaryID.setText(idCode);
		cmbRepairType = RepairTypeComboBox.createComboBox();
		cmbRepairType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtQuantity = new JABSNumberTextField();
		txtQuantity.setPositive(true);
		txtQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		btnRegister = new JABSButton(res.getString("btnRegisterRepair"));
		btnRegister.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRegister();
			}
		});
		repairTable = new RepairTable();

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblPrimaryID_Text")), 1, 1);
		panel.addComponent(txtPrimaryID, 1, 2);
		// The repair inputs are added to the panel only when editable. The fields themselves
		// always exist, so prepareToScan and showRepairs can still use them.
		if (editable) {
			panel.addComponent(new JLabel(res.getString("colRepairType")), 2, 1);
			panel.addComponent(cmbRepairType, 2, 2);
			panel.addComponent(new JLabel(res.getString("colQuantity")), 3, 1);
			panel.addComponent(txtQuantity, 3, 2);
			panel.addComponent(btnRegister, 3, 3);
		}
		JABSExitButton btnExit = new JABSExitButton();
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnExit);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.NORTH);
		getContentPane().add(repairTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(750, 450));
		pack();
	}

	/**
	 * The fields of a new repair are emptied (quantity 1) for the next garment.
	 */
	public void prepareToScan() {
		// A null selection means no repair type, and actionRegister refuses to register until the
		// user picks one.
		cmbRepairType.setSelectedItem(null);
		txtQuantity.setValue(1);
		// Unlike showRepairs, this does not check for a garment. actionRegister still returns
		// early when uniqueItem is null.
		btnRegister.setEnabled(editable);
		cmbRepairType.requestFocusInWindow();
	}

	/**
	 * Shows the garment with the ID code and its repairs.
	 */
	public void showRepairs(String idCode) {
		txtPrimaryID.setText(idCode);
		try {
			// An unknown ID code gives a null item and an empty repair list.
			uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(idCode, false);
			repairs = uniqueItem == null ? new ArrayList() : ProxyAppServer.getInstance().getScanMgr().getRepairsForUniqueItem(
					ABSSettings.getCurrentBusinessUnit().getID(), uniqueItem.getID(), ABSUtil.fromDateToLong(ABSUtil.getABSMinDate()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			// On any failure the table is emptied. uniqueItem may still be set if only the repair
			// read failed.
			repairs = new ArrayList();
		}
		repairTable.populate();
		// Registering needs both editable and a found garment.
		btnRegister.setEnabled(editable && uniqueItem != null);
	}

	/**
	 * Registers the repair chosen for the garment.
	 */
	private void actionRegister() {
		RepairType repairType = (RepairType) cmbRepairType.getSelectedItem();
		// Does nothing, with no message, when there is no garment, no repair type or no positive
		// quantity.
		if (uniqueItem == null || repairType == null || txtQuantity.getValue() <= 0) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		RepairHistory rh = new RepairHistory();
		rh.setUniqueItem(uniqueItem);
		rh.setPrimaryID(uniqueItem.getPrimaryID());
		rh.setProduct(uniqueItem.getProduct());
		// The customer is passed as a new Customer built from the ID alone, not as the item's own
		// customer object.
		rh.setCustomer(uniqueItem.getCustomer() != null ? new Customer(uniqueItem.getCustomer().getID()) : null);
		rh.setCustomerOwned(uniqueItem.isCustomerOwned());
		rh.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		rh.setRepairType(repairType);
		// The value is cast to int; the dialog only checks that it is positive.
		rh.setQuantity((int) txtQuantity.getValue());
		// The minutes come from the repair type's default time, not from the user.
		rh.setMinutes(repairType.getDefaultTime());
		rh.setIsRepairPointer(true);
		// One Calendar reading supplies the timestamp and the year, week and day fields, so they
		// agree. WEEK_OF_YEAR and DAY_OF_WEEK follow the default locale; for example, Sunday is 1.
		rh.setRepairDate(new Timestamp(cal.getTimeInMillis()));
		rh.setYear(cal.get(Calendar.YEAR));
		rh.setWeek(cal.get(Calendar.WEEK_OF_YEAR));
		rh.setDay(cal.get(Calendar.DAY_OF_WEEK));
		try {
			ProxyAppServer.getInstance().getScanMgr().genericCreate(rh);
			// a garment scanned out goes to repair instead
			if (outScanForm != null) {
				// Runs only after the create succeeded. If it throws, the repair is already
				// stored, but the dialog neither closes nor reloads.
				outScanForm.undoOutscanForRepair(uniqueItem.getID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return;
		}
		if (closeAfterRegistering) {
			dispose();
			return;
		}
		// Reloads by the item's primary ID so the new repair appears in the table, then resets the
		// inputs.
		showRepairs(uniqueItem.getPrimaryID());
		prepareToScan();
	}

	/**
	 * The repairs of the garment.
	 */
	private class RepairTable extends JABSTablePanel {

		RepairTable() {
			super(false, 0);
			setNoToolBar();
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// Returns the dialog's current list and ignores the conditions, so populate shows
			// whatever showRepairs last loaded.
			return repairs;
		}

		protected IABSTableModel initTableModel() {
			return new RepairHistoryTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// TableColumn i shows model column i, so these six widths apply to model columns 0 to
			// 5 in order.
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
