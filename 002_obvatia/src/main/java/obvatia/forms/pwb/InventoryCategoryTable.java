/*
 * Lists the inventory categories of one customer and opens them for editing. Choosing a customer
 * in the header field reloads that customer with its residential settings and stores it. It then
 * repopulates the grid, and getCollection asks the server only for the categories carrying that
 * customer's ID. The same stored customer is returned as the parent object, and the add button
 * stays disabled until one is set.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.models.pwb.InventoryCategoriesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The inventory categories of the residential clients of a customer (menu item InventoryCategory):
 * the customer is chosen above the grid, and each category is kept in the window of
 * JInventoryCategory, whose parent object is that customer.
 */
public class InventoryCategoryTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ClientCategories_Res");

	private JABSCustomerSearchField srfCustomer;
	/**
	 * Null until a customer is chosen, and null again after the choice is cleared; getCollection,
	 * getParentObject and the add button all depend on it.
	 */
	private Customer customer;

	public InventoryCategoryTable(Frame parent) {
		super();
		setTitle(res.getString("titleInventoryCategories"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setNotNull(true);
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		// The handler takes whatever getSelectedCustomer returns, and a null result empties the
		// grid.
		srfCustomer.addActionListener(e -> actionCustomerSelected(srfCustomer.getSelectedCustomer()));
		JPanel customerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		customerPanel.add(new JLabel(res.getString("lblCustomer_Text")));
		customerPanel.add(srfCustomer);
		headerPanel.add(customerPanel, BorderLayout.NORTH);
	}

	/** The customer chosen, loaded in full with its residential settings (JInventoryCategory reads both). */
	private void actionCustomerSelected(Customer c) {
		try {
			// Clearing the customer empties the grid without a server call.
			if (c == null) {
				customer = null;
				clearTable();
				return;
			}
			// The customer is reloaded by ID instead of using c. If this or the next call throws,
			// the handler reports it and the grid keeps its old rows, though customer may already
			// point to the new object without its settings.
			customer = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(c.getID());
			customer.setCustomerResidentialSettings(ProxyAppServer.getInstance().getPWBMgr().getCustomerResidentialSettings(customer.getID()));
			// The criteria passed here are ignored, because getCollection builds its own from
			// customer.
			populate((SelectionCriteria) null);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	public PersistentObject getParentObject() {
		return customer;
	}

	/** A category is added only for a chosen customer (JInventoryCategory maps its fields to that customer's category). */
	protected void enableDisableToolbarButtons() {
		super.enableDisableToolbarButtons();
		// The base call runs first, so this line decides the add button: it needs both a chosen
		// customer and an access level of 0.
		setEnabledAddButton(customer != null && getAccessLevel() == 0);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// With no customer the grid gets an empty list rather than every category.
		if (customer == null) {
			return new ArrayList();
		}
		SelectionCriteria criteria = new SelectionCriteria();
		// Only categories whose CUSTOMER_ID equals the chosen customer's ID are loaded; the
		// criteria passed in are not used.
		criteria.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
		return ProxyAppServer.getInstance().getPWBMgr().genericGetAll(criteria, InventoryCategory.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPWBMgr().genericDelete(id, InventoryCategory.class);
	}

	protected IABSTableModel initTableModel() {
		return new InventoryCategoriesTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog shares tableModel with the grid and uses a new JInventoryCategory as its form
		// whenever it builds its presentation object.
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JInventoryCategory();
			}
		};
		dialog.setTitleForm(res.getString("titleInventoryCategory"));
		dialog.setSize(750, 600);
		return dialog;
	}
}
