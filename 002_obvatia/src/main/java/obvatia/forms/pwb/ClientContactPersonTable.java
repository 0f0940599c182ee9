/*
 * Shows the contact persons of one ClientResident in a table panel and edits them through a
 * ClientContactPersonDialog. setClientResident loads the resident's contact persons into the
 * inherited table model and gives the same resident to the dialog. createDataEntryDialog does the
 * same when it builds the dialog later, so both stay in step whichever runs first. Deletions go
 * straight to the application server by id. A toolbar e-mail button is enabled only while the
 * selected row has a non-empty address, and clicking it opens the default mail program with that
 * address.
 */
package obvatia.forms.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.forms.EmailHelper;
import obvatia.models.pwb.ClientContactPersonTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class ClientContactPersonTable extends JABSTablePanel {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

    private ClientResident clientResident;

    /**
     * Created in getButtonsToolBarOthers rather than here; addEventsOnComponents and
     * onTableItemSelected dereference it, so it must exist before they run.
     */
    private JABSButton btnLaunchEmail;


    public ClientContactPersonTable(JABSPresentationObject parentDataEntryForm) {
        super(false, 111);



        super.setTitle(res.getString("Contact_Persons_per"));
        super.setAccessLevel(parentDataEntryForm.getAccessLevel());

        setDelFromDatabase(true);

        setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);

        setDisplayCounterInStatusBar(false);

        // Runs last because it attaches listeners to btnLaunchEmail and table, both of which must
        // already exist once the super constructor has returned.
        addEventsOnComponents();
    }

    public void setClientResident(ClientResident clientResident) {
        this.clientResident = clientResident;
        if (clientResident == null)
            super.tableModel.removeAllRows();
        else {
            super.tableModel.setDataArray(clientResident.getAllContactPersons());
            // The dialog is built lazily by createDataEntryDialog, so it may not exist yet; when
            // it does, it is switched to the new resident too. A null resident only empties the
            // table and leaves the dialog's resident unchanged.
            if (super.dataEntryDialog != null)
                ((ClientContactPersonDialog) super.dataEntryDialog).setClientResident(clientResident);
        }
    }
    /**
     * Builds two print header rows: customer number and name, then client number and name. It
     * reads clientResident, so a non-null resident must have been set first.
     */
    public ArrayList getHeaderForPrint() {
        ArrayList<ABSPrintGridHeaderRow> header = new ArrayList<ABSPrintGridHeaderRow>();
        Customer customer=clientResident.getCustomer();
        header.add(new ABSPrintGridHeaderRow(res.getString("Customer"),
            String.valueOf(customer.getNumber()),customer.getName()));
        header.add(new ABSPrintGridHeaderRow(res.getString("Client"),
            String.valueOf(clientResident.getClientNumber()),clientResident.getName()));
        return header;
    }

    public ArrayList getAllContactPersons() {
        return super.tableModel.getDataArray();
    }


    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        return null;
    }

    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getPWBMgr().genericDelete(id, ClientContactPerson.class);
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        ClientContactPersonDialog dlg = new ClientContactPersonDialog(this, getAccessLevel(), tableModel);
        dlg.setClientResident(clientResident);
        return dlg;
    }
    protected IABSTableModel initTableModel() {
        return new ClientContactPersonTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();

        // Each TableColumn takes the model column index, then the initial width. Model columns 3,
        // 4 and 5 get no view column and are not displayed. The view shows 0, 1, 2, 6 and 7 in
        // that order.
        tcm.addColumn(new TableColumn(0, 75));
        tcm.addColumn(new TableColumn(1, 255));
        tcm.addColumn(new TableColumn(2, 135));
        tcm.addColumn(new TableColumn(6, 126));
        tcm.addColumn(new TableColumn(7, 98));

        return tcm;
    }

    /**
     * Returns one more than the highest existing number, or 1 when there is no data. For numbers
     * 1, 4 and 2, max ends at 4 and the result is 5. Because max starts at 0, numbers that are all
     * zero or negative also give 1.
     */
    public long getNextNumber() {
        ArrayList data = tableModel.getDataArray();
        if (data == null)
            return 1;
        long max = 0;
        Iterator it = data.iterator();
        while (it.hasNext()) {
            ClientContactPerson ccp = (ClientContactPerson) it.next();
            if (max < ccp.getNumber())
                max = ccp.getNumber();
        }
        return (max + 1);

    }

    /**
     * Returns the first flagged row in table order, or null if no row is flagged or the model
     * holds no data.
     */
    public ClientContactPerson getInvoiceContactPerson() {
        ArrayList data = tableModel.getDataArray();
        if (data == null)
            return null;
        Iterator it = data.iterator();
        while (it.hasNext()) {
            ClientContactPerson ccp = (ClientContactPerson) it.next();
            if (ccp.isInvoiceContactPerson())
                return ccp;
        }
        return null;
    }


    @Override
    protected ArrayList<JABSButton> getButtonsToolBarOthers() {
        // may be called from the super constructor, before the field initializers have run
        if (this.res == null)
            this.res = ABSResourceBundle.getBundle("Client_Res");

        btnLaunchEmail = new JABSButton(true);

        btnLaunchEmail.setText(res.getString("btnLaunchEmail"));
        btnLaunchEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mailtoolbar.png"));
        btnLaunchEmail.setToolTipText(res.getString("btnLaunchEmail"));
        btnLaunchEmail.setEnabled(false);

        ArrayList<JABSButton> tbList = super.getButtonsToolBarOthers();
        tbList.add(btnLaunchEmail);

        return tbList;
    }

    private void addEventsOnComponents() {
        // Casts the selection without a null check; this relies on the button being enabled only
        // while a contact person with an e-mail address is selected.
        btnLaunchEmail.addActionListener(ev ->
            EmailHelper.launchDefaultMail(((ClientContactPerson) getSelectedObject()).getEmail()));

        table.getSelectionModel().addListSelectionListener(ev -> onTableItemSelected());
    }

    private void onTableItemSelected() {
        ClientContactPerson clientContactPerson = (ClientContactPerson) getSelectedObject();

        // True only for a selected row whose e-mail is non-null and non-empty; no selection or an
        // empty string disables the button.
        boolean isEmailFilled = clientContactPerson != null && clientContactPerson.getEmail() != null && clientContactPerson.getEmail().length() > 0;

        btnLaunchEmail.setEnabled(isEmailFilled);
    }
}
