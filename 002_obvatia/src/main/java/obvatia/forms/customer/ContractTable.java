/*
 * Lists the contracts from the contract manager and opens each one in a JDataEntryDialog whose
 * form is a JContract. The constructor sets the title and calls populate at once. getCollection
 * and deleteRecord pass the selection criteria or the id to the manager's generic calls for the
 * Contract class. The Frame given to the constructor is not kept.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Contract;
import obvatia.models.customer.ContractTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

/**
 * The contracts (menu item Contract); each is kept in the window of JContract, with the customers
 * of the contract (JContractCustomer) and their purchase order numbers below it.
 */
public class ContractTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");

	public ContractTable(Frame parent) {
		super();
		setTitle(res.getString("titleContracts"));
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getContractMgr().genericGetAll(sc, Contract.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getContractMgr().genericDelete(id, Contract.class);
	}

	protected IABSTableModel initTableModel() {
		return new ContractTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The anonymous subclass supplies the form, building a new JContract for each dialog
		// created.
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JContract();
			}
		};
		dialog.setTitleForm(res.getString("titleContract"));
		// The dialog has a fixed size of 800 by 650 pixels, set after the title.
		dialog.setSize(800, 650);
		return dialog;
	}
}
