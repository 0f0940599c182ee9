/*
 * Lists a customer's budget definitions in a table panel that is driven by a customer search field
 * above the grid. Picking a customer reloads that customer from the server and fills the grid
 * through getCollection. Clearing the field empties the grid. The loaded customer is the state the
 * methods share: getCollection reads its ID and getParentObject exposes it as the parent object.
 * New and changed rows go through the dialog that createDataEntryDialog builds around
 * JCustomerBudgetDefinition, and deletes go through the customer manager's generic delete.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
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
 * The budget definitions of a customer (menu item CustomerBudgetDefinition, opened as a form): the
 * customer is chosen above the grid, and each definition is kept in the window of
 * JCustomerBudgetDefinition, whose parent object is that customer.
 */
public class CustomerBudgetDefinitionForm extends JABSTablePanel {

	/**
	 * Gives the title, the customer label and the entry dialog title.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");

	private JABSCustomerSearchField srfCustomer;
	private Customer customer;

	public CustomerBudgetDefinitionForm(Frame parent) {
		super();
		setTitle(res.getString("titleCustomerBudgetDefinitions"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setNotNull(true);
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		// Each action of the search field passes its current selection, which may be null, to
		// actionCustomerSelected.
		srfCustomer.addActionListener(e -> actionCustomerSelected(srfCustomer.getSelectedCustomer()));
		JPanel customerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		customerPanel.add(new JLabel(res.getString("lblCustomer")));
		customerPanel.add(srfCustomer);
		headerPanel.add(customerPanel, BorderLayout.NORTH);
	}

	private void actionCustomerSelected(Customer c) {
		try {
			// Only the ID of the chosen customer is used: the customer is read again from the
			// server, so the parent object is the server's copy. If this call throws, the
			// previously loaded customer and its rows stay in place.
			customer = c == null ? null : ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(c.getID());
			if (customer == null) {
				// Clears the grid without a server call when the field is empty or the server
				// returns no customer.
				clearTable();
				return;
			}
			// No criteria are passed, because getCollection filters by the loaded customer only.
			populate((SelectionCriteria) null);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	public PersistentObject getParentObject() {
		// Null until a customer is chosen and loaded, and again after the field is cleared.
		return customer;
	}

	/** All budget definitions of the customer, whatever their period. */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		if (customer == null) {
			// Returns an empty list instead of null, both without a customer and when the server
			// returns null, so the table always gets a collection.
			return new ArrayList();
		}
		ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getCustomerBudgetDefsForCust(customer.getID(), 0, 0);
		return list == null ? new ArrayList() : list;
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getCustomerMgr().genericDelete(id, CustomerBudgetDefinition.class);
	}

	protected IABSTableModel initTableModel() {
		// built from the superclass constructor, before the field initializers
		return new ABSCodeDescriptionTableModel() {
			// Loads its own bundle instead of reading the outer res field, which is not yet
			// assigned if this model is built during the superclass constructor.
			private transient ABSResourceBundle columnRes = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");

			public String getColumnName(int column) {
				return columnRes.getString(column == 0 ? "lblCode" : "lblDescription");
			}
		};
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				// Every new or opened row is edited in a JCustomerBudgetDefinition window that
				// shares this panel's table model.
				return new JCustomerBudgetDefinition();
			}
		};
		dialog.setTitleForm(res.getString("titleCustomerBudgetDefinition"));
		dialog.setSize(800, 650);
		return dialog;
	}
}
