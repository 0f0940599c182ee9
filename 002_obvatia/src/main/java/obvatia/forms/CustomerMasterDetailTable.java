/*
 * Base for table panels that list the records of one customer. JABSTablePanel calls
 * createHeaderPanel and createAddToolPanel from its own constructor, so the customer search field
 * and the only-active check box are built before this class's constructor body runs. Choosing a
 * customer and toggling the check box both lead to actionCustomerSelected. It records the customer
 * as the parent object, asks the subclass to populate the rows, then refreshes the buttons.
 */
package obvatia.forms;

import obvatia.bl.customer.Customer;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Table panel of the records of one customer: the header holds the customer field, the tool panel
 * the "only active" check box; choosing a customer or changing the check box loads the rows
 * through populate(Customer, boolean).
 */
public abstract class CustomerMasterDetailTable extends JABSTablePanel {

	protected Frame parentFrame;

	/**
	 * These fields have no initializers, not even = null: an initializer runs after the super
	 * constructor and would wipe out what the create methods assigned.
	 */
	protected JLabel lblCustomer;
	protected JABSCustomerSearchField srfCustomer;
	protected JCheckBox cbOnlyShowActive;

	public CustomerMasterDetailTable(Frame parentFrame) {
		this(parentFrame, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_DUPLICATE | BTN_PRINT | BTN_REFRESH);
	}

	public CustomerMasterDetailTable(Frame parentFrame, int currentConfig) {
		super(true, currentConfig);
		// Assigned only after super() returns, so during the super constructor getParentFrame
		// falls back to the superclass answer.
		this.parentFrame = parentFrame;
	}

	/**
	 * Loads the rows of the customer; onlyShowActive leaves out the inactive ones.
	 */
	protected abstract void populate(Customer customer, boolean onlyShowActive);

	/**
	 * The header: the customer label and field. Built from the constructor of JABSTablePanel, so the
	 * fields are made here and not by initializers.
	 */
	@Override
	protected void createHeaderPanel() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerMasterDetail_Res");
		lblCustomer = new JLabel(res.getString("lblCustomer"));
		srfCustomer = new JABSCustomerSearchField();
		lblCustomer.setLabelFor(srfCustomer);
		srfCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CustomerMasterDetailTable.this.actionCustomerSelected();
			}
		});
		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(lblCustomer, 1, 1);
		panel.addComponent(srfCustomer, 1, 2, 6, 1);
		headerPanel.add(panel, BorderLayout.WEST);
	}

	@Override
	protected void createAddToolPanel() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerMasterDetail_Res");
		cbOnlyShowActive = new JCheckBox(res.getString("cbOnlyShowActive"));
		// Selected from the start, so the first load leaves inactive records out.
		cbOnlyShowActive.setSelected(true);
		cbOnlyShowActive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CustomerMasterDetailTable.this.actionCustomerSelected();
			}
		});
		addToolPanel.add(cbOnlyShowActive);
	}

	private void actionCustomerSelected() {
		// Whatever the field holds, null included, is passed unchecked to setParentObject and
		// populate.
		Customer customer = (Customer) srfCustomer.getPersistentObject();
		setParentObject(customer);
		populate(customer, cbOnlyShowActive.isSelected());
		// Buttons are refreshed last, after the parent object and the rows have changed.
		refreshButtons();
	}

	@Override
	protected void setHeaderControlsEnabled(boolean enabled) {
		super.setHeaderControlsEnabled(enabled);
		// Both components are used without a null check, so this relies on both create methods
		// having run.
		srfCustomer.setEnabled(enabled);
		cbOnlyShowActive.setEnabled(enabled);
	}

	@Override
	public Frame getParentFrame() {
		return parentFrame != null ? parentFrame : super.getParentFrame();
	}
}
