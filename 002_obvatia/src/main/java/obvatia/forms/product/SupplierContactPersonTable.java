/*
 * Shows the contact persons of one supplier in a grid that gets its rows from the parent supplier
 * object instead of a query, which is why getCollection returns null. The parent form supplies the
 * access level and becomes the parent object. populate and actionRefreshGrid fill the child table
 * model from the supplier's contact persons. Edits open SupplierContactPersonsDialog and deletes
 * go through the customer manager. A toolbar e-mail button is enabled by a table selection
 * listener only when the selected contact has a non-empty e-mail address, and then it opens the
 * default mail client.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.product.Supplier;
import obvatia.forms.EmailHelper;
import obvatia.models.product.SupplierContactPersonTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SupplierContactPersonTable extends JABSTablePanel{

	//all labels and titles and message come from the resource file
	private ABSResourceBundle res=
		ABSResourceBundle.getBundle("Supplier_Res");
	/**
	 * Created in getButtonsToolBarOthers and only enabled by onTableItemSelected;
	 * addEventsOnComponents needs it to be set already when the constructor calls it.
	 */
	private JABSButton btnLaunchEmail;

	public SupplierContactPersonTable(JABSPresentationObject parentDataEntryForm,String title){
		super(false,111);

		setTitle(title);
		this.setAccessLevel(parentDataEntryForm.getAccessLevel());
		setParentPresentationObject((JABSPresentationObjectGeneric)parentDataEntryForm);
		setDelFromDatabase(true);
		
		// Must come after super(...) because it dereferences both btnLaunchEmail and table, so
		// both have to exist by then.
		addEventsOnComponents();
	}
	

	/**
	 * Builds a single print header row from the titleSupplier caption, the supplier number turned
	 * into text by concatenation with an empty string (number 42 gives "42"), and the supplier
	 * name. The parent object must be a Supplier because it is cast.
	 */
	public ArrayList getHeaderForPrint(){
		ArrayList header = new ArrayList();		
		Supplier supplier=(Supplier)getParentObject();
		header.add(new ABSPrintGridHeaderRow(res.getString("titleSupplier"),supplier.getSupplierNumber()+"",supplier.getName()));
		return header;
	}
	
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		 return
			new SupplierContactPersonsDialog(this,getAccessLevel(),tableModel);
	}

	public void deleteRecord(long id) throws Exception {
		// Contact persons are deleted through the customer manager's genericDelete, keyed by the
		// ContactPerson class.
		ProxyAppServer.getInstance().getCustomerMgr().genericDelete(id,
				ContactPerson.class);
	}

	protected IABSTableModel initTableModel() {
		// res is still null if this runs before this class's field initializers, which only run
		// after super(...) returns, so the bundle is loaded here.
		if (res == null) {
			res = ABSResourceBundle.getBundle("Supplier_Res");
		}
			return new SupplierContactPersonTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model columns 0, 1 and 2 with preferred widths 75, 200 and 75 pixels.
		tcm.addColumn(new TableColumn(0, 75));
		tcm.addColumn(new TableColumn(1, 200));		
		tcm.addColumn(new TableColumn(2, 75));
		return tcm;
	}

	public Collection getCollection(SelectionCriteria conditions) {
		// the initial population is done via the populate method
		return null;
	}
	
	/**
	 * refreshes the grid from the contact persons of the parent supplier
	 */
	public void actionRefreshGrid() {
		// A false result from actionsBeforeRefresh cancels the whole refresh, so
		// actionsAfterRefresh is skipped too.
		if (!actionsBeforeRefresh()) {
			return;
		}
		populate((Supplier) this.getParentObject());
		this.actionsAfterRefresh();
	}

	public void populate(PersistentObject parentObject) {
		Supplier supplier = (Supplier) parentObject;
		// The model is cast, so the SupplierContactPersonTableModel from initTableModel must be an
		// ABSPOChildTableModel or this throws ClassCastException.
		ABSPOChildTableModel poChildTM = (ABSPOChildTableModel) this.tableModel;
		poChildTM.setDataArray(supplier.getAllContactPersons());
	}	
	
	protected ArrayList<JABSButton> getButtonsToolBarOthers() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("Supplier_Res");
		}
		// Each call creates a new button, and addEventsOnComponents attaches its listener to
		// whichever instance exists when the constructor reaches it.
		btnLaunchEmail = new JABSButton(true);
		btnLaunchEmail.setText(res.getString("btnEmail"));
		btnLaunchEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mailtoolbar.png"));
		btnLaunchEmail.setToolTipText(res.getString("btnEmail"));
		// Starts disabled until a contact with an e-mail address is selected.
		btnLaunchEmail.setEnabled(false);
		ArrayList<JABSButton> tbList = super.getButtonsToolBarOthers();
		tbList.add(btnLaunchEmail);
		return tbList;		
	}
	


	private void addEventsOnComponents() {
		// The cast is reached only through an enabled button, and onTableItemSelected enables it
		// only for a selected contact that has an e-mail address.
		btnLaunchEmail.addActionListener(ev -> EmailHelper.launchDefaultMail(((ContactPerson) getSelectedObject()).getEMail()));
				
		table.getSelectionModel().addListSelectionListener(ev ->onTableItemSelected());
	}
	
		
	private void onTableItemSelected() {
		ContactPerson contactPerson = (ContactPerson) getSelectedObject();
		// A null selection, a null e-mail or an empty string all leave the button disabled.
		boolean isEmailFilled = contactPerson != null && contactPerson.getEMail() != null && contactPerson.getEMail().length() > 0;
		btnLaunchEmail.setEnabled(isEmailFilled);
	}

}
