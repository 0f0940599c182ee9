/*
 * Lists the ordering customers of the business unit held by the parent screen and edits them
 * without a dialog. actionsBeforeAdd asks for a customer, stores the link on the server and
 * appends the row itself, and deleteRecord removes a link by ID. The business unit is read from
 * the parent screen at each add, so the table follows whichever unit that screen currently holds.
 */
package obvatia.forms.plant;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.OrderingCustomer;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * The customers that order OR packs from the OR servicing business unit (module
 * IMPORTUSEDORPACKS). A customer is added through the customer search and stored at once; the
 * business unit must be stored already.
 */
public class OrderingCustomerTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	private JABSPresentationObject businessUnitScreen;

	public OrderingCustomerTable(JABSPresentationObject parent) {
		super(false, BTN_ADD | BTN_DELETE);
		this.businessUnitScreen = parent;
		setTitle(getRes().getString("titleOrderingCustomers"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
	}

	/**
	 * Loaded on first use, and again if the transient field is null after deserialization; the
	 * constructor already needs it for the title.
	 */
	private ABSResourceBundle getRes() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		return res;
	}

	private BusinessUnit getBusinessUnit() {
		return (BusinessUnit) businessUnitScreen.getCurrentObject();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		return ProxyAppServer.getInstance().getPlantMgr().genericGetAll(conditions, OrderingCustomer.class);
	}

	/** The customer chosen in the search is added to the business unit. */
	protected boolean actionsBeforeAdd() throws Exception {
		BusinessUnit bu = getBusinessUnit();
		// A unit not yet stored (ID 0 or less) has nothing to link to, so the add does nothing.
		if (bu == null || bu.getID() <= 0) {
			return false;
		}
		JABSCustomerSearchField srfCustomer = new JABSCustomerSearchField();
		int answer = JOptionPane.showConfirmDialog(this, srfCustomer, getRes().getString("titleOrderingCustomers"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		Customer customer = srfCustomer.getSelectedCustomer();
		if (answer != JOptionPane.OK_OPTION || customer == null) {
			return false;
		}
		// A customer already listed, compared by ID, is not added again: choosing customer 42 when
		// a row holds 42 ends here without a server call.
		for (Object o : getTableModel().getDataArray()) {
			OrderingCustomer oc = (OrderingCustomer) o;
			if (oc.getCustomer() != null && oc.getCustomer().getID() == customer.getID()) {
				return false;
			}
		}
		OrderingCustomer oc = new OrderingCustomer();
		oc.setBusinessUnit(bu);
		oc.setCustomer(customer);
		// The link is stored before the row is added, so a failed create throws and leaves the
		// table unchanged.
		oc.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(oc));
		((ABSPOTableModel) getTableModel()).addObject(oc);
		displayCounter();
		refreshButtons();
		// Returns false on every path: the row is added above, and createDataEntryDialog has no
		// dialog to open.
		return false;
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, OrderingCustomer.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			public int getColumnCount() {
				return 2;
			}

			public String getColumnName(int column) {
				return getRes().getString(column == 0 ? "colCustomerNumber" : "colCustomerName");
			}

			public Class getColumnClass(int column) {
				return column == 0 ? Long.class : String.class;
			}

			public Object getValueAt(int row, int column) {
				OrderingCustomer oc = (OrderingCustomer) getObjectAt(row);
				if (oc == null || oc.getCustomer() == null) {
					return null;
				}
				// Column 0 returns a Long to match getColumnClass.
				return column == 0 ? Long.valueOf(oc.getCustomer().getNumber()) : oc.getCustomer().getName();
			}
		};
	}
}
