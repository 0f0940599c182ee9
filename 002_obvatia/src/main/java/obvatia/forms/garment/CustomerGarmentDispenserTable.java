/*
 * Lists a customer's garment dispensers in a master-detail table. Choosing a customer in populate
 * loads that customer's dispenser interface, makes it the parent object of the rows, and reloads
 * the rows by customer id through the garment manager. getCollection and deleteRecord both work on
 * GarmentDispenser records, while a row is edited in a private dialog that shows
 * JCustomerGarmentDispenser. Without a parent object the Add button stays off, so populate's
 * handling of a missing customer also decides whether dispensers can be added.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.forms.CustomerMasterDetailTable;
import obvatia.models.garment.CustomerGarmentDispenserTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The garment dispensers of a customer (dialog CustomerGarmentDispenser); a dispenser is added or
 * changed in JCustomerGarmentDispenser, whose parent object is the customer's garment dispenser
 * interface (CustomerGarmentDispenser).
 */
public final class CustomerGarmentDispenserTable extends CustomerMasterDetailTable {

	/** Initialized lazily as well: the superclass constructor may use it before this initializer. */
	ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");

	public CustomerGarmentDispenserTable(Frame parent) {
		super(parent);
		setTitle(res.getString("titleGarmentDispensers"));
		// The customer picker is limited to the business unit and to garment customers. Its active
		// filter is replaced by the future-active one and the only-active checkbox is hidden;
		// populate does not read onlyShowActive.
		srfCustomer.setFilterForBusinessUnit(true);
		cbOnlyShowActive.setVisible(false);
		srfCustomer.setFilterForActive(false);
		srfCustomer.setFilterForFutureActive(true);
		srfCustomer.setFilterForGarmentCustomers(true);
	}

	@Override
	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, GarmentDispenser.class);
	}

	@Override
	public Collection getCollection(SelectionCriteria conditions) {
		try {
			// On failure the error goes to ExceptionHandler and null is returned instead of rows.
			return ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(conditions, GarmentDispenser.class);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return null;
		}
	}

	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets the panel's access level and its table model.
		return new CustomerGarmentDispenserDialog(getAccessLevel(), tableModel);
	}

	@Override
	protected IABSTableModel initTableModel() {
		return new CustomerGarmentDispenserTableModel();
	}

	@Override
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Columns start at model index 1, so model column 0 is never shown; the second argument is
		// the width in pixels.
		tcm.addColumn(new TableColumn(1, 70));
		tcm.addColumn(new TableColumn(2, 200));
		tcm.addColumn(new TableColumn(3, 90));
		tcm.addColumn(new TableColumn(4, 120));
		tcm.addColumn(new TableColumn(5, 120));
		tcm.addColumn(new TableColumn(6, 80));
		tcm.addColumn(new TableColumn(7, 80));
		return tcm;
	}

	/**
	 * The dispensers of the customer. The parent object of the rows is the customer's garment
	 * dispenser interface; a customer without one keeps its dispensers under a plain interface.
	 */
	@Override
	protected void populate(Customer customer, boolean onlyShowActive) {
		// No customer, or one not yet saved (id 0 or less), clears the parent and empties the
		// rows. With a null parent, enableDisableToolbarButtons then keeps Add off.
		if (customer == null || customer.getID() <= 0) {
			setParentObject(null);
			tableModel.removeAllRows();
			return;
		}
		CustomerGarmentDispenser cgd = null;
		try {
			// A failed lookup is reported and leaves cgd null, so the fallback below applies.
			cgd = ProxyAppServer.getInstance().getGarmentMgr().getCustomerGarmentDispenserNoErrorMessage(customer.getID());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// Without a stored interface a new, unsaved one is used, so a saved customer always gets a
		// non-null parent object and Add stays possible.
		if (cgd == null) {
			cgd = new CustomerGarmentDispenser();
		}
		// The customer is set even on a loaded interface, so the parent always refers to the
		// customer being shown.
		cgd.setCustomer(customer);
		setParentObject(cgd);
		SelectionCriteria sc = new SelectionCriteria();
		// The rows are filtered on customer_id with the customer's id; populate(sc) then loads
		// them through getCollection.
		sc.addCondition("customer_id", 1, Long.valueOf(customer.getID()), 9);
		populate(sc);
	}

	/** A dispenser is added for the customer chosen: without one, Add is off. */
	@Override
	protected void enableDisableToolbarButtons() {
		super.enableDisableToolbarButtons();
		if (getParentObject() == null) {
			setEnabledAddButton(false);
		}
	}

	/**
	 * The edit dialog for one dispenser row. It uses the outer table's resource bundle for its
	 * title.
	 */
	private class CustomerGarmentDispenserDialog extends JDataEntryDialog {

		public CustomerGarmentDispenserDialog(int accessLevel, IABSTableModel myModel) throws Exception {
			super(accessLevel, myModel);
			setTitleForm(res.getString("titleGarmentDispenser"));
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			return new JCustomerGarmentDispenser();
		}
	}
}
