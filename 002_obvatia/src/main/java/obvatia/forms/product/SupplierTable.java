/*
 * Shows all suppliers in a grid loaded from the product manager through genericGetAll, adding the
 * only-active checkbox state to the selection criteria on every load. The constructor attaches a
 * MyItemListener to the checkbox, populates the grid, sets the e-mail button's first state and
 * then registers the listeners. Edits open SupplierDialog and deletes go through the product
 * manager. A toolbar e-mail button is enabled only when the selected supplier has a non-empty
 * e-mail address, and then it launches the default mail client.
 */
package obvatia.forms.product;

import obvatia.bl.product.Supplier;
import obvatia.forms.EmailHelper;
import obvatia.models.product.SupplierTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SupplierTable extends JABSTablePanel{

	ABSResourceBundle res=ABSResourceBundle.getBundle("Supplier_Res");
	protected JCheckBox cbOnlyShowActive;
	private JABSButton btnLaunchEmail;
			
	public SupplierTable(Frame f){
		super(true,111);
		this.setTitle(res.getString("Suppliers"));
		MyItemListener myListener=new MyItemListener(this,null);
		// cbOnlyShowActive is created in createAddToolPanel, which must already have run by this
		// point.
		cbOnlyShowActive.addItemListener(myListener);
		populate();
		// Sets the e-mail button from the current selection before the selection listener exists,
		// so the button starts in a state that matches the populated grid.
		onTableItemSelected();
		addEventsOnComponents();
	}
	
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A null argument gets fresh criteria, so the only-active condition is still applied.
		if (sc==null){
			sc=new SelectionCriteria();
		}
		// The condition is added to the criteria object passed in, so a caller's criteria gains it
		// on each call.
		sc.addCondition("onlyactive",1,Boolean.valueOf(cbOnlyShowActive.isSelected()),9);
		return ProxyAppServer
			.getInstance()
			.getProductMgr()
			.genericGetAll(sc, Supplier.class);

	}
	protected void createAddToolPanel(){
		addToolPanel=new JPanel();
		// res may still be null here if this runs before the field initializer, which only runs
		// after super(...) returns.
		res=ABSResourceBundle.getBundle("Supplier_Res");
		cbOnlyShowActive=new JCheckBox(res.getString("lblOnly_Show_Active"));
		addToolPanel.add(cbOnlyShowActive);
	}
	public void deleteRecord(long id) throws Exception {

			ProxyAppServer.getInstance().getProductMgr().genericDelete(id,
							Supplier.class);

	}
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new SupplierDialog(this,getAccessLevel(),tableModel);
	}
	protected IABSTableModel initTableModel() {
			return new SupplierTableModel();
	}
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Only model columns 0, 1, 4 and 8 are shown, at 100, 300, 150 and 150 pixels; model
		// column 4 becomes the third visible column, and columns 2, 3 and 5 to 7 get no view
		// column.
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 300));
		tcm.addColumn(new TableColumn(4, 150));
		tcm.addColumn(new TableColumn(8, 150));
		return tcm;
	}
	/**
	 * <p>Adds the e-mail button, reading its tooltip and caption from the resource file</p>
	 */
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
		btnLaunchEmail.setEnabled(false);
		ArrayList<JABSButton> tbList = super.getButtonsToolBarOthers();
		tbList.add(btnLaunchEmail);
		return tbList;		
	}
	
	private void addEventsOnComponents() {
		// The cast runs only through an enabled button, and onTableItemSelected enables it only
		// for a selected supplier that has an e-mail address.
		btnLaunchEmail.addActionListener(ev -> EmailHelper.launchDefaultMail(((Supplier) getSelectedObject()).getEMail()));
				
		table.getSelectionModel().addListSelectionListener(ev -> onTableItemSelected());
	}
	
	
	// enables the e-mail button only when the selected supplier has an e-mail address
	private void onTableItemSelected() {
		Supplier supplier = (Supplier) getSelectedObject();
		// A null selection, a null e-mail or an empty string all leave the button disabled.
		boolean isEmailFilled = supplier != null && supplier.getEMail() != null && supplier.getEMail().length() > 0;
		btnLaunchEmail.setEnabled(isEmailFilled);
	}
}
