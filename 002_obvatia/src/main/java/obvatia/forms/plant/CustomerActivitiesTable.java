/*
 * A panel listing one customer's activities, filled from the customer manager once setCustomer is
 * called; before that, or for an unsaved customer, it stays empty. Opening a row shows
 * CustomerActivityDialog with a JCustomerActivity screen, which edits the selected row object
 * itself. That screen offers, for the process and invoice units, only the business units defined
 * for the activity, and every business unit for internal processing. It saves the row with the
 * customer manager's genericUpdate. After a successful save the whole list is reloaded from the
 * server.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The activities of a customer: which business unit processes, invoices and internally processes
 * each, its invoice cut-off date; an activity's business units and cut-off date can be changed.
 */
public class CustomerActivitiesTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");

	private Customer customer;

	/** previousFrame: the window of an earlier call, closed now that a new one opens. */
	public CustomerActivitiesTable(JFrame previousFrame) {
		super(true, 3);
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		if (previousFrame != null) {
			previousFrame.dispose();
		}
		setTitle(res.getString("titleCustomerActivities"));
		setDelFromDatabase(false);
	}

	/** Shows the activities of the customer. */
	public void setCustomer(Customer customer) {
		this.customer = customer;
		// The customer becomes the parent object before the rows are loaded again.
		setParentObject(customer);
		populate();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// No customer, or one with id 0 or less, gives an empty list without a server call.
		if (customer == null || customer.getID() <= 0) {
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getCustomerMgr().getAllCustomerActivitiesExtraInfo(customer.getID());
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new CustomerActivityDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new CustomerActivitiesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Five columns matching the five keys of CustomerActivitiesTableModel: the activity at 100
		// pixels, the others at 120.
		for (int i = 0; i < 5; i++) {
			tcm.addColumn(new TableColumn(i, i == 0 ? 100 : 120));
		}
		return tcm;
	}

	/** Changes and shows an activity of the customer. */
	private class CustomerActivityDialog extends JDataEntryDialog {

		CustomerActivityDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(480, 300);
			setTitleForm(res.getString("titleCustomerActivities"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JCustomerActivity(this);
		}

		public boolean actionSave() {
			boolean saved = super.actionSave();
			if (saved) {
				// Reloading shows the row as the server now returns it; a failed save leaves the
				// list as it was.
				CustomerActivitiesTable.this.populate();
			}
			return saved;
		}
	}

	/** The fields of an activity of the customer. */
	private class JCustomerActivity extends JABSPresentationObject {

		private JABSRedisplayField txtActivity;
		private BusinessUnitComboBox cmbProcessBU;
		private BusinessUnitComboBox cmbInvoiceBU;
		private BusinessUnitComboBox cmbInternalBU;
		private JABSDateField dfCutOffDate;
		private JABSCheckBox cbIncludeNotActivityRelCharges;

		JCustomerActivity(DataEntryFormIC dialog) {
			super(dialog);
			setCurrentObject(new CustomerActivities());
		}

		protected void jbInit() {
			ABSResourceBundle r = ABSResourceBundle.getBundle("BusinessUnit_Res");
			txtActivity = new JABSRedisplayField();
			cmbProcessBU = new BusinessUnitComboBox();
			cmbInvoiceBU = new BusinessUnitComboBox();
			cmbInternalBU = new BusinessUnitComboBox();
			dfCutOffDate = new JABSDateField();
			cbIncludeNotActivityRelCharges = new JABSCheckBox(r.getString("cbIncludeNotActivityRelCharges"));
			ABSGridBagPanel panel = new ABSGridBagPanel();
			// Each label shares a row with its field, and row++ after the field moves on, so the
			// fields sit in rows 1 to 5 and the check box lands in row 6, column 2, under the
			// cut-off date.
			int row = 1;
			panel.addComponent(new JLabel(r.getString("colActivity")), row, 1);
			panel.addComponent(txtActivity, row++, 2);
			panel.addComponent(new JLabel(r.getString("colProcessBU")), row, 1);
			panel.addComponent(cmbProcessBU, row++, 2);
			panel.addComponent(new JLabel(r.getString("colInvoiceBU")), row, 1);
			panel.addComponent(cmbInvoiceBU, row++, 2);
			panel.addComponent(new JLabel(r.getString("colInternalBU")), row, 1);
			panel.addComponent(cmbInternalBU, row++, 2);
			panel.addComponent(new JLabel(r.getString("colCutOffDate")), row, 1);
			panel.addComponent(dfCutOffDate, row++, 2);
			panel.addComponent(cbIncludeNotActivityRelCharges, row, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.NORTH);
		}

		/** A row has no key of its own (customer and activity are its key): the row read with its business units is shown. */
		public PersistentObject load(long id) throws Exception {
			// The id argument is not used.
			return (PersistentObject) CustomerActivitiesTable.this.getSelectedObject();
		}

		protected void mapObjectToScreen(PersistentObject po) {
			CustomerActivities ca = (CustomerActivities) po;
			if (ca == null) {
				return;
			}
			if (ca.getActivity() != null) {
				// The lists are filled before the selections below are set, so setSelectedItem can
				// find the stored units; process and invoice are limited to the activity's units,
				// while the internal unit may be any business unit.
				cmbProcessBU.refreshBUForActivity(ca.getActivity().getID());
				cmbInvoiceBU.refreshBUForActivity(ca.getActivity().getID());
				cmbInternalBU.refresh();
				txtActivity.setText(ca.getActivity().getCode(), ca.getActivity().getDescription());
			}
			// When the row has no activity, the combos are not loaded here before these selections
			// are made.
			cmbProcessBU.setSelectedItem(ca.getProcessBusinessUnit());
			cmbInvoiceBU.setSelectedItem(ca.getInvoiceBusinessUnit());
			cmbInternalBU.setSelectedItem(ca.getInternalProcessingBU());
			dfCutOffDate.setDate(ca.getCutOffDate());
			cbIncludeNotActivityRelCharges.setSelected(ca.isIncludeNotActivityRelCharges());
		}

		protected void mapScreenToObject(PersistentObject po) {
			CustomerActivities ca = (CustomerActivities) po;
			ca.setProcessBusinessUnit((BusinessUnit) cmbProcessBU.getSelectedItem());
			ca.setInvoiceBusinessUnit((BusinessUnit) cmbInvoiceBU.getSelectedItem());
			ca.setInternalProcessingBU((BusinessUnit) cmbInternalBU.getSelectedItem());
			// The date field's SQL date is stored, matching the java.sql.Date that column 4 of the
			// table shows.
			ca.setCutOffDate(dfCutOffDate.getSQLDate());
			ca.setIncludeNotActivityRelCharges(cbIncludeNotActivityRelCharges.isSelected());
		}

		public void store() throws Exception {
			// The row is sent with the customer manager's genericUpdate, unlike the plant manager
			// used by the other tables here.
			ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(getCurrentObject());
		}
	}

	/** Rows: activity, process, invoice and internal processing business unit, cut-off date. */
	static class CustomerActivitiesTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		private static final String[] COLUMN_KEYS = {"colActivity", "colProcessBU", "colInvoiceBU", "colInternalBU", "colCutOffDate"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Column 4, the cut-off date, is typed as java.sql.Date so the table renders it as a
			// date; the other columns are codes.
			return column == 4 ? java.sql.Date.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			CustomerActivities ca = (CustomerActivities) getObjectAt(row);
			if (ca == null) {
				return null;
			}
			switch (column) {
			case 0:
				// Each business unit column shows only the code, or null when the unit is not set;
				// the default branch serves column 4.
				return ca.getActivity() == null ? null : ca.getActivity().getCode();
			case 1:
				return ca.getProcessBusinessUnit() == null ? null : ca.getProcessBusinessUnit().getCode();
			case 2:
				return ca.getInvoiceBusinessUnit() == null ? null : ca.getInvoiceBusinessUnit().getCode();
			case 3:
				return ca.getInternalProcessingBU() == null ? null : ca.getInternalProcessingBU().getCode();
			default:
				return ca.getCutOffDate();
			}
		}
	}
}
