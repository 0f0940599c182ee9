/*
 * A modal dialog that edits the container settings of a Customer held by the customer screen:
 * three flags and the list of container types. When the dialog is built, the flags and the types
 * not flagged 'D' are copied into the widgets. OK writes them back into the same customer,
 * flagging its container type links 'D', 'U' or 'I', and marks the customer screen as changed so
 * that screen's save stores them. Cancel only closes, leaving the customer as it was.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.delivery.ContainerType;
import obvatia.models.customer.AvailableCustomerContainerTypesTableModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The container recording of a customer: whether the customer owns its containers, gets the same
 * container back and has its containers checked for completeness, and the container types it may
 * use. The changes go into the customer shown on the customer screen and are saved with it.
 */
public class ContainerRecordingDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");

	private JABSPresentationObject customerScreen;
	private Customer customer;
	private boolean editable;

	private JABSCheckBox cbOwnedContainer;
	private JABSCheckBox cbReturnSameContainer;
	private JABSCheckBox cbCompletnessCheckContainer;
	private ContainerTypeComboBox cmbContainerType;
	private AvailableCustomerContainerTypesTableModel typesModel = new AvailableCustomerContainerTypesTableModel();
	private JABSTable typesTable;

	public ContainerRecordingDialog(int accessLevel, JABSPresentationObject customerScreen, Frame owner, Customer customer, int mode) {
		super(owner, true);
		this.customerScreen = customerScreen;
		this.customer = customer;
		// Editing needs access level 0, a mode other than 3 and a customer. Otherwise every
		// control and OK are disabled, which also keeps actionOk from running without a customer.
		this.editable = accessLevel == 0 && mode != 3 && customer != null;
		setTitle(res.getString("titleMaintain_ContainerTypes"));

		cbOwnedContainer = new JABSCheckBox(res.getString("cbOwnedContainer"));
		cbReturnSameContainer = new JABSCheckBox(res.getString("cbReturnSameContainer"));
		cbCompletnessCheckContainer = new JABSCheckBox(res.getString("cbCompletnessCheckContainer"));
		cmbContainerType = ContainerTypeComboBox.createComboBox();
		cmbContainerType.refreshForActive();
		typesTable = new JABSTable(typesModel);
		JButton btnAdd = new JButton(res.getString("btnAdd"));
		btnAdd.addActionListener(e -> actionAddType());
		JButton btnRemove = new JButton(res.getString("btnRemove"));
		btnRemove.addActionListener(e -> actionRemoveType());
		JButton btnOk = new JButton(res.getString("btnOk"));
		btnOk.addActionListener(e -> actionOk());
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> actionDestroy());

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(cbOwnedContainer, 1, 1);
		panel.addComponent(cbReturnSameContainer, 2, 1);
		panel.addComponent(cbCompletnessCheckContainer, 3, 1);
		JPanel typeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		typeButtons.add(cmbContainerType);
		typeButtons.add(btnAdd);
		typeButtons.add(btnRemove);
		JPanel types = new JPanel(new BorderLayout());
		types.add(typeButtons, BorderLayout.NORTH);
		types.add(new JScrollPane(typesTable), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.NORTH);
		getContentPane().add(types, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		if (customer != null) {
			// Only the value 1 shows the box ticked; actionOk writes back 1 or 0.
			cbOwnedContainer.setSelected(customer.getOwnedContainer() == 1);
			cbReturnSameContainer.setSelected(customer.isReturnSameContainer());
			cbCompletnessCheckContainer.setSelected(customer.isCompletnessCheckContainer());
			ArrayList types0 = new ArrayList();
			if (customer.getCustomerContainerTypes() != null) {
				for (CustomerContainerType cct : customer.getCustomerContainerTypes()) {
					// Links already flagged 'D' are left out, so a type dropped at an earlier OK
					// is not shown again.
					if (cct.getDbFlag() != 'D' && cct.getContainerType() != null) {
						types0.add(cct.getContainerType());
					}
				}
			}
			typesModel.setDataArray(types0);
		}
		cbOwnedContainer.setEnabled(editable);
		cbReturnSameContainer.setEnabled(editable);
		cbCompletnessCheckContainer.setEnabled(editable);
		cmbContainerType.setEnabled(editable);
		btnAdd.setEnabled(editable);
		btnRemove.setEnabled(editable);
		btnOk.setEnabled(editable);
		setSize(500, 450);
		setLocationRelativeTo(owner);
	}

	private void actionAddType() {
		ContainerType type = (ContainerType) cmbContainerType.getSelectedItem();
		// A type already listed is not added twice; the check uses equals.
		if (type != null && !typesModel.getDataArray().contains(type)) {
			typesModel.addObject(type);
		}
	}

	private void actionRemoveType() {
		int row = typesTable.getSelectedRow();
		if (row >= 0) {
			// The selected view row is turned into a model row, so the right type is removed when
			// view and model order differ.
			typesModel.removeRow(typesTable.convertViewRowToModelRow(row));
		}
	}

	/** Puts the settings and the container types into the customer; the customer screen saves them. */
	private void actionOk() {
		customer.setOwnedContainer(cbOwnedContainer.isSelected() ? 1 : 0);
		customer.setReturnSameContainer(cbReturnSameContainer.isSelected());
		customer.setCompletnessCheckContainer(cbCompletnessCheckContainer.isSelected());
		// The existing links are changed in place, not copied.
		ArrayList<CustomerContainerType> old = customer.getCustomerContainerTypes() == null ? new ArrayList<CustomerContainerType>()
				: customer.getCustomerContainerTypes();
		ArrayList<CustomerContainerType> result = new ArrayList<CustomerContainerType>();
		ArrayList chosen = typesModel.getDataArray();
		// Every old link stays in the result, so a dropped type still reaches the save, flagged
		// 'D', instead of vanishing.
		for (CustomerContainerType cct : old) {
			if (cct.getContainerType() != null && !chosen.contains(cct.getContainerType())) {
				cct.setDbFlag('D');
			}
			result.add(cct);
		}
		// Each chosen type reuses an existing link, and a link flagged 'D' is flagged 'U' again. A
		// type with no link gets a new one flagged 'I'. With old links A and B and chosen types B
		// and C, A becomes 'D', B stays and C is added with 'I', giving A, B, C.
		for (Object o : chosen) {
			boolean known = false;
			for (CustomerContainerType cct : old) {
				if (o.equals(cct.getContainerType())) {
					known = true;
					if (cct.getDbFlag() == 'D') {
						cct.setDbFlag('U');
					}
				}
			}
			if (!known) {
				CustomerContainerType cct = new CustomerContainerType();
				cct.setCustomer(customer);
				cct.setContainerType((ContainerType) o);
				cct.setDbFlag('I');
				result.add(cct);
			}
		}
		customer.setCustomerContainerTypes(result);
		// Nothing is saved here; marking the customer screen as changed leaves the saving to it.
		customerScreen.setSomethingChanged(true);
		actionDestroy();
	}

	/** Closes the dialog without changing the customer further. */
	public void actionDestroy() {
		// OK ends here too, so both buttons close the same way.
		setVisible(false);
		dispose();
	}
}
