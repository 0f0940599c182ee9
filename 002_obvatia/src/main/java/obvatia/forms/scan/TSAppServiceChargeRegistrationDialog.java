/*
 * Registers service charges as RepairHistory records and lists the charges of one day. showScreens
 * stores the context (customer, distribution point, date, wearer, product, item), fills the
 * customer field and the list, and blocks while the modal dialog is shown. Each registration
 * either goes straight to the scan manager or, when the caller passed a list of unsaved charges,
 * is appended to that list. In both cases readCharges then rebuilds the charges list that
 * ChargesTable shows.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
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
import java.sql.Date;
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
 * The variable services (service charges) of a customer: the charges of the day for the
 * garment or the customer are shown, and charges are registered. A repair scan passes its
 * repairs not yet saved: the charges registered go with them and are saved with the scan.
 */
public class TSAppServiceChargeRegistrationDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	/** The customer: given by the screen that opens the charges, or else chosen here. */
	private JABSCustomerSearchField srfCustomer;
	private JABSRedisplayField txtItem;
	private RepairTypeComboBox cmbRepairType;
	private JABSNumberTextField txtQuantity;
	private ChargesTable chargesTable;

	/**
	 * Any value not above zero leaves the charge without a distribution point.
	 */
	private long distributionPointID = -1;
	/**
	 * Defaults to today in showScreens. It sets the day the charges are read for, and the year,
	 * week and day stored on each charge.
	 */
	private Date date;
	/**
	 * Null counts as not customer owned.
	 */
	private Boolean customerOwned;
	private WearerEmployment wearerEmployment;
	private Product product;
	private UniqueItem uniqueItem;
	/** The charges not yet saved of the caller, null when the charges are saved here. */
	private ArrayList notSavedCharges;
	/**
	 * Rebuilt by readCharges; ChargesTable returns this list as it is.
	 */
	private ArrayList charges = new ArrayList();

	public TSAppServiceChargeRegistrationDialog(Frame owner) {
		// Modal, with the main frame as owner when none is given.
		super(owner != null ? owner : MainFrame.getInstance(), true);
		init();
	}

	/**
	 * Opens the charges of the customer (or of the garment) of the day.
	 */
	public TSAppServiceChargeRegistrationDialog(Frame owner, long customerID, long departmentID, long distributionPointID, Date date,
			Boolean customerOwned, WearerEmployment wearerEmployment, Product product, UniqueItem uniqueItem) {
		this(owner);
		// showScreens blocks until the dialog is hidden, so this constructor returns only after
		// the user has closed it.
		showScreens(owner, customerID, departmentID, distributionPointID, date, customerOwned, wearerEmployment, product, uniqueItem, null);
	}

	private void init() {
		setTitle(res.getString("titleServiceCharges"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtItem = new JABSRedisplayField();
		txtItem.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbRepairType = RepairTypeComboBox.createComboBox();
		cmbRepairType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtQuantity = new JABSNumberTextField();
		txtQuantity.setPositive(true);
		txtQuantity.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		JABSButton btnRegister = new JABSButton(res.getString("btnRegisterCharge"));
		btnRegister.addActionListener(e -> actionRegister());
		chargesTable = new ChargesTable();

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("colCustomer")), 1, 1);
		panel.addComponent(srfCustomer, 1, 2);
		panel.addComponent(new JLabel(res.getString("lblPrimaryID_Text")), 2, 1);
		panel.addComponent(txtItem, 2, 2);
		panel.addComponent(new JLabel(res.getString("colRepairType")), 3, 1);
		panel.addComponent(cmbRepairType, 3, 2);
		panel.addComponent(new JLabel(res.getString("colQuantity")), 4, 1);
		panel.addComponent(txtQuantity, 4, 2);
		panel.addComponent(btnRegister, 4, 3);

		JABSExitButton btnExit = new JABSExitButton();
		// Exit only hides the dialog, so the same instance can be shown again through showScreens.
		btnExit.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnExit);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.NORTH);
		getContentPane().add(chargesTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(750, 450));
		pack();
	}

	/**
	 * Shows the charges and waits until the window is closed.
	 *
	 * @param notSavedCharges the charges not yet saved of the caller (a repair scan): the charges
	 *            registered are added to them; null: the charges are saved here
	 */
	public void showScreens(Frame owner, long customerID, long departmentID, long distributionPointID, Date date, Boolean customerOwned,
			WearerEmployment wearerEmployment, Product product, UniqueItem uniqueItem, ArrayList notSavedCharges) {
		this.distributionPointID = distributionPointID;
		this.date = date != null ? date : new Date(System.currentTimeMillis());
		this.customerOwned = customerOwned;
		this.wearerEmployment = wearerEmployment;
		this.product = product;
		this.uniqueItem = uniqueItem;
		this.notSavedCharges = notSavedCharges;
		// Cleared first so a customer from an earlier showing does not carry over when no ID is
		// given or the lookup fails.
		srfCustomer.setPersistentObject(null);
		if (customerID > 0) {
			try {
				srfCustomer.setPersistentObject(ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customerID));
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		// A customer given by the caller is fixed; without one the user picks it here.
		srfCustomer.setEnabled(customerID <= 0);
		txtItem.setText(uniqueItem != null ? uniqueItem.getPrimaryID() : "");
		// Each showing starts with a quantity of 1.
		txtQuantity.setValue(1);
		readCharges();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/** The charges of the garment of the day, with those not yet saved. */
	private void readCharges() {
		// A new list on each read, so nothing from an earlier read is left.
		charges = new ArrayList();
		try {
			// Without an item nothing is read from the server, so only the caller's unsaved
			// charges are shown.
			if (uniqueItem != null) {
				// Read for the current business unit and the dialog date.
				charges.addAll(ProxyAppServer.getInstance().getScanMgr().getRepairsForUniqueItem(ABSSettings.getCurrentBusinessUnit().getID(),
						uniqueItem.getID(), ABSUtil.fromDateToLong(this.date)));
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (notSavedCharges != null) {
			// Unsaved charges are listed after the saved ones.
			charges.addAll(notSavedCharges);
		}
		chargesTable.populate();
	}

	/** Registers the charge chosen. */
	private void actionRegister() {
		RepairType repairType = (RepairType) cmbRepairType.getSelectedItem();
		Customer customer = srfCustomer.getSelectedCustomer();
		// A charge needs a repair type, a quantity above zero, and a customer or an item;
		// otherwise nothing happens and no message is shown.
		if (repairType == null || txtQuantity.getValue() <= 0 || (customer == null && uniqueItem == null)) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		RepairHistory rh = new RepairHistory();
		rh.setRepairType(repairType);
		rh.setQuantity((int) txtQuantity.getValue());
		// The repair type's default time is stored as it is, not multiplied by the quantity.
		rh.setMinutes(repairType.getDefaultTime());
		rh.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		rh.setCustomer(customer);
		rh.setDistributionPoint(distributionPointID > 0 ? new DistributionPoint(distributionPointID) : null);
		rh.setWearerEmployment(wearerEmployment);
		rh.setProduct(product);
		rh.setUniqueItem(uniqueItem);
		rh.setPrimaryID(uniqueItem != null ? uniqueItem.getPrimaryID() : null);
		rh.setCustomerOwned(customerOwned != null && customerOwned.booleanValue());
		// The timestamp is the moment of registration, while year, week and day come from the
		// dialog date.
		rh.setRepairDate(new Timestamp(System.currentTimeMillis()));
		rh.setYear(cal.get(Calendar.YEAR));
		// Week numbering follows the default locale of Calendar; DAY_OF_WEEK counts Sunday as 1,
		// so a Monday gives 2.
		rh.setWeek(cal.get(Calendar.WEEK_OF_YEAR));
		rh.setDay(cal.get(Calendar.DAY_OF_WEEK));
		if (notSavedCharges != null) {
			// The caller's list is changed in place, and saving it is left to the caller.
			notSavedCharges.add(rh);
		} else {
			try {
				ProxyAppServer.getInstance().getScanMgr().genericCreate(rh);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				// After a failed save the list is not read again.
				return;
			}
		}
		// In either case the new charge now appears in the table.
		readCharges();
	}

	/**
	 * The charges shown.
	 */
	private class ChargesTable extends JABSTablePanel {

		ChargesTable() {
			super(false, 0);
			setNoToolBar();
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// No server call here: the list last built by readCharges is shown.
			return charges;
		}

		protected IABSTableModel initTableModel() {
			return new RepairHistoryTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Six columns, with these widths in order.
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
