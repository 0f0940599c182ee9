/*
 * Screen listing the employments of one customer's wearers. Picking a customer in the search
 * field, or calling setCustomer, repopulates WearersTable. The table loads through the server,
 * deletes an employment together with its wearer when that was the last one, and opens
 * WearerDialog with the screen's access level. WearersTableModel turns each WearerEmployment into
 * five columns.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The wearers (employments) of the customer chosen; a wearer is added, changed and shown in
 * WearerDialog. master: the screen is the one of the menu (the customer can be chosen), else it
 * is opened for one customer (switchboard, unique item).
 */
public class JWearers extends JABSPresentationObject {

	/** The screen of the menu, where the customer is chosen in it. */
	public static boolean master = true;

	/**
	 * Loaded when the field is declared, so the constructor can read label texts from it.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	public JABSCustomerSearchField srfCustomer;
	public WearersTable wearersTable;

	/**
	 * Set once in the constructor and passed to the table and to every WearerDialog it opens.
	 */
	private int openMode;

	public JWearers() {
		this(0);
	}

	/** @param openMode the access level of the wearer windows (0 full, 1 read only) */
	public JWearers(int openMode) {
		super();
		this.openMode = openMode;
		if (res == null) {
			res = ABSResourceBundle.getBundle("Wearer_Res");
		}
		setLayout(new BorderLayout());
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// master is static, so its value when the screen is built applies to every instance; a
		// false value locks the customer field.
		srfCustomer.setEnabled(master);
		buFilter();
		// The listener refers to wearersTable, which is created a few lines later. This works
		// because the listener runs only on a later user action.
		srfCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wearersTable.populate();
			}
		});
		wearersTable = new WearersTable();
		// The table gets the same access level as the dialogs it opens.
		wearersTable.setAccessLevel(openMode);

		ABSGridBagPanel header = new ABSGridBagPanel();
		JLabel lblCustomer = new JLabel(res.getString("lblCustomer_Text"));
		lblCustomer.setLabelFor(srfCustomer);
		header.addFilledComponent(lblCustomer, 1, 1, 1, 1, 2);
		header.addFilledComponent(srfCustomer, 1, 2, 2, 1, 2);
		add(header, BorderLayout.NORTH);
		add(wearersTable, BorderLayout.CENTER);
	}

	/** Only the customers of the current business unit can be chosen. */
	protected void buFilter() {
		srfCustomer.setFilterForBusinessUnit(true);
	}

	public Customer getCustomer() {
		return srfCustomer.getSelectedCustomer();
	}

	/** Shows the wearers of the customer. */
	public void setCustomer(Customer customer) {
		// Sets the field without going through its action listener, so the table is populated
		// explicitly next.
		srfCustomer.setPersistentObject(customer);
		wearersTable.populate();
	}

	public int getOpenMode() {
		return openMode;
	}

	public void actionDestroy() {
		// The table is released before the screen's own destroy.
		wearersTable.actionDestroy();
		super.actionDestroy();
	}

	/** The employments of the customer's wearers. */
	public class WearersTable extends JABSTablePanel {

		public WearersTable() {
			super(false, 111);
			setTitle(res.getString("Title"));
			setParentPresentationObject(JWearers.this);
		}

		public void populate() {
			Customer customer = getCustomer();
			// Without a customer the table is emptied and no server call is made.
			if (customer == null) {
				clearTable();
				return;
			}
			// The customer becomes the parent object of the table, and then rows are selected on
			// that customer's ID.
			setParentObject(customer);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
			populate(sc);
		}

		public Collection getCollection(SelectionCriteria sc) throws Exception {
			ArrayList employments = ProxyAppServer.getInstance().getGarmentMgr().getAllWearerEmploymentsForSearchField(null, sc);
			// A null result from the server becomes an empty list, so the table shows no rows
			// instead of failing.
			return employments != null ? employments : new ArrayList();
		}

		/** As JWearer removes an employment: the wearer goes with its last employment (the server counts them). */
		public void deleteRecord(long id) throws Exception {
			ProxyAppServer.getInstance().getGarmentMgr().deleteWearerEmploymentAndWearer(id);
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// The dialog shares the table's model, and its parent is the customer shown when the
			// dialog is opened.
			WearerDialog dialog = new WearerDialog(openMode, tableModel);
			dialog.setParentObject(getCustomer());
			return dialog;
		}

		protected IABSTableModel initTableModel() {
			return new WearersTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Each TableColumn takes the model column index and a width; indexes 0 to 4 match the
			// five columns of WearersTableModel.
			tcm.addColumn(new TableColumn(0, 90));
			tcm.addColumn(new TableColumn(1, 200));
			tcm.addColumn(new TableColumn(2, 100));
			tcm.addColumn(new TableColumn(3, 60));
			tcm.addColumn(new TableColumn(4, 150));
			return tcm;
		}
	}

	/** Rows: wearer number, name, search name, employment, department. */
	class WearersTableModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

		public int getColumnCount() {
			return 5;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("lblWearerNumber_Text");
			case 1:
				return res.getString("lblFullName_Text");
			case 2:
				return res.getString("lblSearchName_Text");
			case 3:
				return res.getString("lblEmployment_Text");
			default:
				return res.getString("lblDepartment_Text");
			}
		}

		public String getColumnProperty(int col) {
			switch (col) {
			case 0:
				return "wearerNumber";
			case 1:
				return "fullName";
			case 2:
				return "searchName";
			case 3:
				return "sequenceNumber";
			default:
				return "department.description";
			}
		}

		public Class getColumnClass(int col) {
			switch (col) {
			case 0:
			case 3:
				return Long.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int col) {
			// A row without an object gives empty cells.
			WearerEmployment we = (WearerEmployment) getObjectAt(row);
			if (we == null) {
				return null;
			}
			switch (col) {
			case 0:
				// Wearer columns stay empty when the employment has no wearer.
				return we.getWearer() == null ? null : Long.valueOf(we.getWearer().getWearerNumber());
			case 1:
				return we.getWearer() == null ? null : we.getWearer().getFullName();
			case 2:
				return we.getWearer() == null ? null : we.getWearer().getSearchName();
			case 3:
				return Long.valueOf(we.getSequenceNumber());
			default:
				// The department is empty when the employment has no distribution point or the
				// point has no department; otherwise it is the department's description.
				return we.getDistributionPoint() == null || we.getDistributionPoint().getDepartment() == null ? null
						: we.getDistributionPoint().getDepartment().getDescription();
			}
		}
	}
}
