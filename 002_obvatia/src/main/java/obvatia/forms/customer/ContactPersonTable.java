/*
 * Lists the contact persons of one customer as a grid inside a customer master-detail form.
 * setCustomer fixes the customer in a disabled header selector and loads the rows from the
 * customer manager, filtered by the only-show-active checkbox. actionRefreshGrid reloads the rows
 * with the same filter. Rows are edited through ContactPersonDialog and deleted on the server by
 * id. A toolbar email button is enabled only while the selected person has a non-empty e-mail
 * address, and it opens the default mail client with that address.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.forms.CustomerMasterDetailTable;
import obvatia.forms.EmailHelper;
import obvatia.models.customer.ContactPersonTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ContactPersonTable extends CustomerMasterDetailTable {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ContactPerson_Res");
    Customer customer;
    JABSFaddingLabel titleMiscContactInfo;
    JLabel lblCustomerSatisfactionSurvey;
    JLabel lblWeeks;
    /**
     * These three mask settings are static, so a value set through any instance is seen by every
     * instance.
     */
    static String phoneFaxMask;
    static ArrayList pfdList;
    static boolean useNationalMask;
    private JABSButton btnLaunchEmail;

    public ContactPersonTable( Frame frame,JABSPresentationObject parentDataEntryForm) {
        super(frame,111);
        setTitle(res.getString("titleContact_Persons"));
        
        // Without a parent form, the access level stays at whatever the superclass set.
        if (parentDataEntryForm != null) {
            setAccessLevel(parentDataEntryForm.getAccessLevel());
        }
        
        setDelFromDatabase(true);
        setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
        setDisplayCounterInStatusBar(false);
        srfCustomer.setFilterForBusinessUnit(true);
        cbOnlyShowActive.setVisible(true);
        
        // Relies on btnLaunchEmail and table already existing, since both are dereferenced when
        // the listeners are attached.
        addEventsOnComponents();
    }

    public void setSurveyControlsEnabled(boolean enabled){
    	
    }
    
    
    @Override
    protected void setHeaderControlsEnabled(boolean enabled) {
        // The customer selector stays disabled whatever the other header controls do, because the
        // customer is only set through setCustomer.
        super.setHeaderControlsEnabled(enabled);
        srfCustomer.setEnabled(false);
    }

    /**
     * Creates the headerPanel showing the customer.
     */
    @Override
    protected void createHeaderPanel() {
        super.createHeaderPanel();
        res = ABSResourceBundle.getBundle("ContactPerson_Res");
        // Replaces the header panel built by the superclass. Only the customer label and selector
        // are placed, anchored to the left via BorderLayout.WEST.
        headerPanel = new JPanel(new BorderLayout());
        
        titleMiscContactInfo = new JABSFaddingLabel();
        titleMiscContactInfo.setText(res.getString("titleMiscContactInfo"));
        lblCustomerSatisfactionSurvey = new JLabel();
        lblCustomerSatisfactionSurvey.setText(res.getString("lblCustomerSatisfactionSurvey") + "   ");
        lblWeeks = new JLabel();
        lblWeeks.setText(res.getString("lblWeeks") + "     ");
        
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(lblCustomer, 1, 1);
        panel.addComponent(srfCustomer, 1, 2, 6, 1);
        
        headerPanel.add(panel, BorderLayout.WEST);
     }

    
// masks for phone and fax numbers
    public void setMaskPhoneFax(String pFaxMask){
    	phoneFaxMask = pFaxMask;
    }
    public void setListOfMasks(ArrayList pfd){
        pfdList = pfd;
    }
    public void setUseNationalMask(boolean useNational){
    	useNationalMask = useNational;
    }

    public void setCustomer(Customer customer) {
        // The selector is disabled again here, so a customer set from outside cannot be changed in
        // the grid.
        srfCustomer.setPersistentObject(customer);
        srfCustomer.setEnabled(false);
        this.customer = customer;
        
        if (customer == null) {
            // A null customer empties the grid directly, without a server call.
            this.tableModel.removeAllRows();
        } else {
            populate(customer, cbOnlyShowActive.isSelected());
        }
    }

    /**
     * Returns the customer the contact persons belong to.
     */
    public PersistentObject getParentObject() {
        // Returns the customer from the last setCustomer call, which may be null.
        return customer;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new ContactPersonDialog(this, this.getAccessLevel(), tableModel);
    }

    public void deleteRecord(long id) throws Exception {
        // Deletes the ContactPerson with this id on the server through the customer manager.
        ProxyAppServer.getInstance().getCustomerMgr().genericDelete(id, ContactPerson.class);
    }

    protected IABSTableModel initTableModel() {
        return new ContactPersonTableModel(this.getParentPresentationObject());
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 75));
        tcm.addColumn(new TableColumn(1, 200));
        tcm.addColumn(new TableColumn(2, 75));
        tcm.addColumn(new TableColumn(3, 75));

        tcm.addColumn(new TableColumn(4, 100));
        tcm.addColumn(new TableColumn(5, 100));
        tcm.addColumn(new TableColumn(6, 100));

        return tcm;
    }

    public void actionRefreshGrid() {
        // A false result from actionsBeforeRefresh cancels the reload, and actionsAfterRefresh is
        // not called either.
        if(!actionsBeforeRefresh()){
            return;
        }
        populate(customer, cbOnlyShowActive.isSelected());        
        actionsAfterRefresh();
    }

    protected void populate(Customer customer, boolean onlyShowActive) {
        ABSPOChildTableModel poChildTM = (ABSPOChildTableModel) this.tableModel;
        // A null or unsaved customer (ID of 0 or less) has no stored contacts, so the model is
        // populated with null instead of calling the server.
        if (customer != null && customer.getID() > 0) {
            try {
                ArrayList data = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(customer.getID(), onlyShowActive);
                poChildTM.populate(data);
            } catch (Exception e) {
                // On failure the error is handled and the model is not repopulated.
                ExceptionHandler.handle(e);
            }
        }else{
            poChildTM.populate(null);
        }
    }

    public Collection getCollection(SelectionCriteria sc) {
        return null;
    }

    public ArrayList getHeaderForPrint() {
        ArrayList header = new ArrayList();
        // Needs a customer to be set, because its number and name are read without a null check.
        // The result is a single header row.
        Customer cust = (Customer) this.getParentObject();
        header.add(new ABSPrintGridHeaderRow(res.getString("titleCustomer"), Long.valueOf(cust.getNumber()), cust.getName()));
        return header;
    }
    
    @Override
    protected ArrayList<JABSButton> getButtonsToolBarOthers() {
        // res is loaded here if it is still null, so the button text resolves even if this runs
        // before the field initializer.
        if (res == null){
            res = ABSResourceBundle.getBundle("ContactPerson_Res");
        }
        btnLaunchEmail = new JABSButton(true); 
        btnLaunchEmail.setText(res.getString("btnLaunchEmail"));
        btnLaunchEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mailtoolbar.png"));
        btnLaunchEmail.setToolTipText(res.getString("btnLaunchEmail"));       
        // Starts disabled until a row with an e-mail address is selected. It is appended after the
        // superclass toolbar buttons.
        btnLaunchEmail.setEnabled(false);
        
        ArrayList<JABSButton> tbList = super.getButtonsToolBarOthers();
        tbList.add(btnLaunchEmail);
        return tbList;
    }
    
    @Override
    protected void refreshToolbar(){
        super.refreshToolbar();
    }
    
    @Override
    public void setAccessLevel(int accessLevel) {
    	super.setAccessLevel(accessLevel);        
    }
        
    public void fillSurveyInformation(){
    }

    private void addEventsOnComponents(){
        // The selected object is cast and read without a null check. This relies on the button
        // being enabled only when onTableItemSelected found a selection with an e-mail address.
        btnLaunchEmail.addActionListener(ev->EmailHelper.launchDefaultMail(((ContactPerson) getSelectedObject()).getEMail()));
        table.getSelectionModel().addListSelectionListener(ev->onTableItemSelected());
    }
    
    private void onTableItemSelected(){
        ContactPerson contactPerson = (ContactPerson)getSelectedObject();
        // An empty string counts as no address. For example, an e-mail of "" leaves the button
        // disabled, just as null or no selection does.
        boolean isEmailFilled = contactPerson != null && contactPerson.getEMail() != null && contactPerson.getEMail().length() > 0;           
        btnLaunchEmail.setEnabled(isEmailFilled);
    }
}
