package obvatia.forms.customer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.EmailHelper;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JFlexComponent;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProperties;
import obvatia.util.ExceptionHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    protected HashMap<String, Integer> formControls;

    private String getBrowserPath() {
        ABSProperties prop = new ABSProperties();
        try {
            MainFrame.getInstance();
            prop.load(MainFrame.getPropertyFileName());
        } catch (IOException ex) {
            // unreadable property file: the browser path is looked up in the empty properties
        }
        // Returns null when the property is absent, including when the file could not be read.
        String browserPath = prop.getProperty("BrowserPath");
        return browserPath;
    }
    private void openFile() {
    }

    public void setVisibilityEdiInfoFields(boolean value) {
        txtIdentifier1.setVisible(value);
        txtEdivalue1.setVisible(value);
        txtIdentifier2.setVisible(value);
        txtEdivalue2.setVisible(value);
        txtIdentifier3.setVisible(value);
        txtEdivalue3.setVisible(value);
        txtIdentifier4.setVisible(value);
        txtEdivalue4.setVisible(value);

        // Hiding also clears the fields, so hidden EDI values are not left behind in the form.
        if (value == false) {
            txtIdentifier1.clearField();
            txtEdivalue1.clearField();
            txtIdentifier2.clearField();
            txtEdivalue2.clearField();
            txtIdentifier3.clearField();
            txtEdivalue3.clearField();
            txtIdentifier4.clearField();
            txtEdivalue4.clearField();
        }
    }

    public void actionComboValueChanged() {
        EDIInfo ediInfo = (EDIInfo) cmbEDIInfo.getSelectedItem();

        // All eight EDI fields are hidden and cleared first, so a slot left blank by the newly
        // selected EDI info never shows a value from the previous selection.
        setVisibilityEdiInfoFields(false);
        // With no selection the fields stay hidden and empty and no repaint is requested.
        if (ediInfo == null) {
            return;
        }
        // A slot is shown only when its identifier is neither null nor empty; the identifier fills
        // its label field and the matching value field is shown empty for input.
        if ((ediInfo.getIdentifier1() != null) && (ediInfo.getIdentifier1().equals("") == false)) {
            txtIdentifier1.setVisible(true);
            txtEdivalue1.setVisible(true);
            txtIdentifier1.setText(ediInfo.getIdentifier1());
        }

        if ((ediInfo.getIdentifier2() != null) && (ediInfo.getIdentifier2().equals("") == false)) {
            txtIdentifier2.setVisible(true);
            txtEdivalue2.setVisible(true);
            txtIdentifier2.setText(ediInfo.getIdentifier2());
        }
        if ((ediInfo.getIdentifier3() != null) && (ediInfo.getIdentifier3().equals("") == false)) {
            txtIdentifier3.setVisible(true);
            txtEdivalue3.setVisible(true);
            txtIdentifier3.setText(ediInfo.getIdentifier3());
        }
        if (ediInfo.getIdentifier4() != null && ediInfo.getIdentifier4().equals("") == false) {
            txtIdentifier4.setVisible(true);
            txtEdivalue4.setVisible(true);
            txtIdentifier4.setText(ediInfo.getIdentifier4());
        }

        // A repaint is requested only when the form sits in a parent frame.
        if (getParentFrame() != null) {
            getParentFrame().repaint();
        }
    }

    /**
     * Window that shows the web user table, centred on the customer form and made visible as soon
     * as it is built.
     */
    private class ViewWebAppUsersFrame extends JFrame {

        public ViewWebAppUsersFrame() {
            setTitle(res.getString("titleWebUsers"));
            ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/absprint.png");
            setIconImage(iconlogo.getImage());
            add(tableWebUsers);
            setSize(800, 600);
            setLocationRelativeTo(JCustomer.this);
            setVisible(true);
        }
    }

    private void actionPrewashForGarments(){
        // Ticking the checkbox only warns; no server check is made in that direction.
        if(cbPreWashForGarments.isSelected()){
            JOptionPane.showMessageDialog(this, res.getString("msgPLPCUpdatedForPreWash"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }else{
            boolean shouldGiveError = false;
            try {
                Customer customer = (Customer) getCurrentObject();
                shouldGiveError = ProxyAppServer.getInstance().getCustomerMgr().existsPLPCForAllowPreWashCustomer(getCurrentObject().getID(), false, true);
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }

            // Unticking is refused when the server reports matching records or the lookup failed
            // before answering; a failed lookup leaves the flag false, so the untick stands.
            if(shouldGiveError){
                JOptionPane.showMessageDialog(this, res.getString("msgPreWashCannotBeRemoved"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                // The checkbox is ticked again so the form keeps showing prewash as allowed.
                cbPreWashForGarments.setSelected(true);
            }
        }
    }

    public void refreshBUCombosBasedOnSubcontractor(int subcontractorValue) {

        ArrayList<BusinessUnit> bus = null;
        try {
            bus = ProxyAppServer.getInstance().getPlantMgr().getCollectionForComboSubcontractor(subcontractorValue);
        } catch (Exception e) {
        }

        // Both combos are cleared before new data is set so no stale selection survives; if the
        // server call fails, the data passed in is null.
        cmbDefaultBU.clearField();
        cmbDefaultInvoiceBU.clearField();

        cmbDefaultBU.setModelData(bus);
        cmbDefaultInvoiceBU.setModelData(bus);
    }

    /**
     * Creates the flex field component when the form has flex fields.
     */
    protected void initializeTabFlexFields() {
        if (hasFlexFields == true) {
            jFlexComp = new JFlexComponent("Customer", this);
        }
    }

    protected void actionOpenMailForContactPerson() {
        ContactPerson currentContactPerson = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
        EmailHelper.launchDefaultMail(currentContactPerson.getEMail());
    }

    protected void enableOrDisableEmailBtn() {
        ContactPerson currentContactPerson = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
        // The button is enabled only when a contact person is selected and has an email address,
        // which is what the mail action reads.
        btnLaunchEmailForContactPerson.setEnabled(currentContactPerson != null && currentContactPerson.getEMail() != null);
    }

    public HashMap<String, Integer> getFormControls() {
        return formControls;
    }

}
