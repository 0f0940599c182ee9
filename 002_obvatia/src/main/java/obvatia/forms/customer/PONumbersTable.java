/*
 * Shows, in a toolbar table panel, the purchase orders of a contract customer, fetched from the
 * server's customer manager for the parent form's current object. A custom add button opens a
 * purchase order dialog tied to the parent's contract. A custom delete button either deletes the
 * selected order or opens an end form for the contract customer, chosen by comparing the order's
 * start date with today. Each selection change relabels that button through the same date test, so
 * its label matches its action. setContractCustomer must be called before the standard entry
 * dialog or the delete button is used, because both read that field.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.customer.PONumbersTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSAddButton;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSDeleteButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PONumbersTable extends JABSTablePanel implements ListSelectionListener{
	
	/**
	 * Used for the button labels and messages; the inner purchase order dialog shadows it with its
	 * own bundle.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
	
	private JABSAddButton btnAddContractPurchaseOrders;
	private ContractPurchaseOrdersDialog contractPurchaseOrdersDialog;
	
	private JABSDeleteButton btnDeleteContractCustomer;
	private ContractCustomerEndForm contractCustomerEndForm;
	
	/**
	 * Stays null until setContractCustomer is called; createDataEntryDialog and
	 * openContractCustomerEndForm both read it.
	 */
	ContractCustomer contractCustomer = null;

	/**
	 * 	Constructor for the PONumbersTable - table part of the tab panel 
	 * */
	public PONumbersTable(JABSPresentationObject parentPresentationObject) {
		super(true, 111);
		setTitle(res.getString("titlePONumbersTable")); 
		setAccessLevel(parentPresentationObject.getAccessLevel());
		setDelFromDatabase(true);
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
		
		// Listening on the selection model lets valueChanged relabel the delete button as rows are
		// selected.
		table.getSelectionModel().addListSelectionListener(this);
	}

	@Override
	protected void createActionsAndButtons() {
		super.createActionsAndButtons();
		
		// Field initializers run only after the superclass constructor returns, so if this
		// override is reached from super(...), res is still null and the bundle has to be loaded
		// here.
		if (res == null)
			res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		
		btnAddContractPurchaseOrders = new JABSAddButton(true);
		btnAddContractPurchaseOrders.setText(res.getString("btnAddNew_Text"));
		btnAddContractPurchaseOrders.setToolTipText(res.getString("btnAddNew_Text"));
		btnAddContractPurchaseOrders.setTABTraverseable(false);
		btnAddContractPurchaseOrders.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/AddWizard.gif"));
		btnAddContractPurchaseOrders.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openContractPurchaseOrdersDialog();
			}
		});
		
		// Deletion goes through this button because deleteRecord does nothing; server errors are
		// handed to ExceptionHandler instead of escaping the listener.
		btnDeleteContractCustomer = new JABSDeleteButton(true);
		btnDeleteContractCustomer.setText(res.getString("btnDelete_Text"));
		btnDeleteContractCustomer.setToolTipText(res.getString("btnDelete_Text"));
		btnDeleteContractCustomer.setTABTraverseable(false);
		btnDeleteContractCustomer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));
		btnDeleteContractCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					openContractCustomerEndForm();
				} catch (ServerArchipelException exception) {
					ExceptionHandler.handle(exception);
				}
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<JABSButton> getButtonsToolBarStandard() {
		// The two custom buttons are always present, and the others depend on currentConfig bits.
		// For example, currentConfig 3 gives add purchase order, add, modify, delete, while 0x108
		// gives add purchase order, delete, refresh, duplicate.
		ArrayList<JABSButton> tbList = new ArrayList<JABSButton>();
		
		tbList.add(btnAddContractPurchaseOrders);
		if ((currentConfig & 1) != 0)
			tbList.add(btnAdd);
		
		if ((currentConfig & 2) != 0)
			tbList.add(btnModify); 

		tbList.add(btnDeleteContractCustomer);
		
		if ((currentConfig & 0x80) != 0)
			tbList.add(btnDeleteAll); 
		
		if ((currentConfig & 0x100) != 0)
			tbList.add(btnRefresh);
		
		if ((currentConfig & 8) != 0){
			tbList.add(btnDuplicate);
		}
		return  tbList;
	}

	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new PurchaseOrderToCustomerDialog(getAccessLevel(), tableModel, contractCustomer);
	}

	
	@Override 
	public void deleteRecord(long id) throws Exception {
		// Deletion is handled by the custom delete button (see openContractCustomerEndForm)
	}
	
	@Override
	protected IABSTableModel initTableModel() {
		return new PONumbersTableModel();
	}

	@Override
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();

		// Indices 0 to 3 are columns of PONumbersTableModel, and each is given a preferred width
		// in pixels.
		tcm.addColumn(new TableColumn(0, 75));
		tcm.addColumn(new TableColumn(1, 300));
		tcm.addColumn(new TableColumn(2, 100));
		tcm.addColumn(new TableColumn(3, 100));

		return tcm;
	}
	
	
	@Override
	public Collection<?> getCollection(SelectionCriteria sc) throws Exception {
		// Each call asks the customer manager again for the orders linked to the ID of the
		// parent's current object.
		return ProxyAppServer.getInstance().getCustomerMgr().getContractPurchaseOrdersForContractCustomerID(getParentPresentationObject().getCurrentObject().getID());
	}
	
	@Override
	protected void enableDisableToolbarButtons() {
		super.enableDisableToolbarButtons();
		
		// The purchase order add button is enabled only at access level 0, after the base class
		// has set the standard buttons.
		btnAddContractPurchaseOrders.setEnabled(getAccessLevel() == 0);
	}
	
	public void openContractPurchaseOrdersDialog() {
		// The earlier dialog is hidden and disposed first, so only one purchase order dialog is
		// open at a time.
		if (contractPurchaseOrdersDialog != null) {
			contractPurchaseOrdersDialog.setVisible(false);
			contractPurchaseOrdersDialog.dispose();
		}
		try {
			contractPurchaseOrdersDialog = new ContractPurchaseOrdersDialog(getAccessLevel(), tableModel);
		} catch (Exception exception) {
			ExceptionHandler.handle(exception);
		}
		
		// Storing it as dataEntryDialog makes openDialog destroy it the next time a standard
		// dialog is opened.
		dataEntryDialog = contractPurchaseOrdersDialog;
		
		if (dataEntryDialog != null){
			// the purchase orders belong to the contract of the contract customer (JContractPurchaseOrder reads it so)
			dataEntryDialog.setParentObject(((JContractCustomer) getParentPresentationObject()).getContract());
			dataEntryDialog.setAccessLevel(getAccessLevel());
			dataEntryDialog.actionOpen(1, this, getParentPresentationObjectGeneric());
		}
		else {
			// Reached only when no purchase order dialog was ever built, that is, when the first
			// construction failed.
			JOptionPane.showMessageDialog(this, res.getString("msgFunctionalityNotImplemented"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
		}
	}
	
	@Override
	protected void openDialog(int mode) throws Exception {
		// Any dialog left from an earlier open, including the purchase order dialog, is destroyed
		// before the base class opens one for the mode.
		if (dataEntryDialog != null) {
			dataEntryDialog.actionDestroy();
			dataEntryDialog = null;
		}
		super.openDialog(mode);
	}
	
	public void setContractCustomer (ContractCustomer cc){
		contractCustomer = cc;
	}

	@Override
	protected void refreshToolbar() {
		super.refreshToolbar();
		refreshButtons();
	}

	
	public void refreshButtons() {
		// The view row is converted to a model row so that the right order is read when the table
		// is sorted or filtered.
		ContractPurchaseOrder cpo = (ContractPurchaseOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
		if (cpo != null) {
			// A positive comparison of the start date with the current date gives the delete
			// label, and zero or negative gives the end label. openContractCustomerEndForm
			// branches on the same test.
			btnDeleteContractCustomer.setText((ABSUtil.compareSQLDates(cpo.getStartDate(), new Date(System.currentTimeMillis()))) > 0 ? res.getString("btnDelete") : res.getString("btnEnd"));
			btnDeleteContractCustomer.setABSText();
		}
	}
	
	public class ContractPurchaseOrdersDialog extends JDataEntryDialog {
		
		private ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");
		
		public ContractPurchaseOrdersDialog(int accessLevel, IABSTableModel myModel) throws Exception {
			super(accessLevel, myModel, true);
			setTitleForm(res.getString("titlePurchaseOrderNumbers"));
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			// Built on the outer table's data entry form, not on this dialog.
			return new JContractPurchaseOrder(PONumbersTable.this.getDataEntryFormIC());
		}

		public void setReplacePONumber(boolean replacePONumber){
			((JContractPurchaseOrder) getPresentationObject()).setReplacePONumber(replacePONumber);
		}

		public boolean corespondsWithSelectionCriteria(PersistentObject po) {
			return false;
		}
	}
	
	public class PurchaseOrderToCustomerDialog extends JDataEntryDialog {
		
		public PurchaseOrderToCustomerDialog(int accessLevel, IABSTableModel myModel, ContractCustomer contractCustomer) throws Exception {
			super(accessLevel, myModel, true, false);
			((JPurchaseOrderToCustomer)getPresentationObject()).setContractCustomer(contractCustomer);
			// Uses the outer table's ContractCustomerAdd_Res bundle, since this dialog declares
			// none.
			setTitleForm(PONumbersTable.this.res.getString("titlePurchaseOrderToCustomer"));
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			return new JPurchaseOrderToCustomer();
		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		refreshButtons();	
	}
	
	public void openContractCustomerEndForm() throws ServerArchipelException {
		ContractPurchaseOrder cpo = (ContractPurchaseOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
		// Positive, so the start date compares as later than now: the order is deleted outright
		// after confirmation. Otherwise the contract customer is ended through a form.
		if (ABSUtil.compareSQLDates(cpo.getStartDate(), new Date(System.currentTimeMillis()))>0) {
			int ret = JOptionPane.showConfirmDialog(PONumbersTable.this, res.getString("msgAreYouSure"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
			if (ret == JOptionPane.YES_OPTION) {
				// The server removes the link between this order and the contract customer; the
				// table is then reloaded with criteria limited to the customer's contract.
				ProxyAppServer.getInstance().getCustomerMgr().deleteContractPOCustomer(cpo.getID(), contractCustomer.getID());
				populate(getSelectionCriteriaForParentTable(contractCustomer.getContractID()));
			}
		} else {
			if	(contractCustomerEndForm != null){
				contractCustomerEndForm.setVisible(false);
				contractCustomerEndForm.dispose();
			}
			// The contract customer is reloaded by ID from the contract manager instead of using
			// the in-memory field, so the end form works on the stored state.
			contractCustomerEndForm = new ContractCustomerEndForm(this, (ContractCustomer) ProxyAppServer.getInstance().getContractMgr().genericLoad(contractCustomer.getID(), ContractCustomer.class));
		}
	}
	
	private SelectionCriteria getSelectionCriteriaForParentTable(long contractID) {
		// The panel's current criteria are extended when present, so their existing conditions are
		// kept alongside the contract condition.
		SelectionCriteria sc = getCurrentSelectionCriteria();
		if(sc == null)
			sc = new SelectionCriteria();
		sc.addCondition("contract", 1, Long.valueOf(contractID), 9);
		return sc;
	}
}
