/*
 * Table panel that lists the contract customer links of the contract shown in the parent JContract
 * screen, with add, modify, delete, print and refresh. Rows are read through the contract manager
 * with a condition on the contract's ID, add and modify open a JDataEntryDialog that holds a
 * JContractCustomer, and delete removes the record by its ID through the same manager.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractCustomer;
import obvatia.models.customer.ContractCustomersTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The customers of the contract shown in JContract; each link is kept in the window of
 * JContractCustomer, whose parent screen is the contract (it checks its period against the
 * contract's dates and lists its purchase order numbers).
 */
public class ContractCustomersTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");

	public ContractCustomersTable(JContract contractScreen) {
		super(false, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_PRINT | BTN_REFRESH);
		setParentPresentationObject(contractScreen);
		setTitle(res.getString("titleContractCustomers"));
	}

	/** The links of the contract of the parent screen; none while the contract is not saved. */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// With no current contract the ID is -1, so the check below also covers that case.
		long contractID = getParentPresentationObject().getCurrentObject() == null ? -1 : getParentPresentationObject().getCurrentObject().getID();
		// An ID of 0 or less means the contract is not saved yet; an empty list is returned
		// without asking the server.
		if (contractID <= 0) {
			return new ArrayList();
		}
		SelectionCriteria criteria = new SelectionCriteria();
		// The condition is on the "contract" field with this contract's ID, so only its links are
		// fetched.
		criteria.addCondition("contract", 1, Long.valueOf(contractID), 9);
		return ProxyAppServer.getInstance().getContractMgr().genericGetAll(criteria, ContractCustomer.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getContractMgr().genericDelete(id, ContractCustomer.class);
	}

	protected IABSTableModel initTableModel() {
		return new ContractCustomersTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The anonymous subclass supplies JContractCustomer as the form the dialog edits.
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JContractCustomer();
			}
		};
		dialog.setTitleForm(res.getString("titleContractCustomer"));
		// The dialog gets a fixed size instead of being packed.
		dialog.setSize(750, 600);
		return dialog;
	}
}
