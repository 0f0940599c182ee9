package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.util.HashMap;

/**
 * <p>Application form for <code>Customer.class</code>.</p>
 * <p>Demonstrates how to instantiate the Presentation Object for the form
 * (see createPresentationObject method)</p>
 * <p>Demonstrates how to add a key listener, e.g to make the system load a record when
 * user is in the key and presses TAB (See ActionListener defined below)</p>
 */
public class CustomerForm extends JDataEntryPanel {

    ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    //UI object
    JCustomer presentation;

    //Action Objects
    MyActionListener myActionListener;

    boolean hasCRM;
    private long previousCustomerID;
    private HashMap<String,Integer> formControls;

    public CustomerForm(Frame f) {
        this(0, f);
    }

    /**
     * Demonstrates how to instantiate the UI Object and parent. It is recommended that forms not call the UI Object
     * constructor directly, but delegate this to the method createPresentationObject() (see later on this class).
     *
     * @param accessType the type of access the user will have for the form in his security profile
     */
    public CustomerForm(int accessType, Frame f) {
        super(accessType, f, "", 15, "Customer");
        setTitle(res.getString("titleCustomer"));
        try {
            // When the plant has the CRMINTERFACE module, customers are not created here, so Add
            // and Duplicate are disabled below and again in setMode and actionAfterLoad. If the
            // lookup fails, hasCRM stays false.
            hasCRM = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                                                            "CRMINTERFACE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        formControls = new HashMap<String,Integer>();

        try {
            formControls=ProxyAppServer.getInstance().getApplicationAccessMgr().
                            getFormControls(ProxyAppServer.getInstance().getCurrentSysUserID(), "Customer");
        }
        catch (Exception ex) {
            ExceptionHandler.handle(ex);
            ex.printStackTrace();
            // A null map means the per-user control lookup failed, and the checks below then do
            // not restrict the buttons. A present map must hold the ADD, DELETE and MODIFY keys; a
            // missing key throws a NullPointerException.
            formControls=null;
        }

        if (hasCRM) {
            btnAdd.setEnabled(false);
            btnDuplicate.setEnabled(false);
        }
        if (btnAdd != null) {
            // Each condition can only turn the button off: it stays enabled only if it already
            // was, the settings allow adding and the user's ADD control is 0.
            btnAdd.setEnabled(btnAdd.isEnabled() && ErpSettings.getInstance().isAllowingAdd()
                              && (formControls == null || formControls.get("ADD").intValue() ==0));
        }
        // The sentinel is Integer.MIN_VALUE widened to long, a value no loaded customer ID is
        // expected to match, so the next Enter in a key field always loads. Every reset below uses
        // the same value.
        previousCustomerID = -2147483648L;
    }

    /** Gives the focus to the customer name field.
     */
    public void firstModifiableFieldGetFocus() {
        presentation.txtName.grabFocus();
    }

    public PersistentObject getParentObject() {
        return null;
    }

    public void firstKeyFieldGetFocus() {
        if (getMode() != 1 && presentation != null && presentation.srfCustomer != null) {
            presentation.srfCustomer.selectDefaultValue();
        }
    }

    /** A double click on a grid inside the form opens nothing here.
     * @return always false
     */
    public boolean actionOpen(int parm1, JABSTable parm2, PersistentObject parm3) {
        return false;
    }

    /** Demonstrates that extra actions can be taken when the form goes into Edit Mode. Besides calling the
     * superclass, the UI object is switched into modify mode.
     */
    public void actionModify() {
        super.actionModify();
        ((JCustomer) absPresentationObject).setFormInModifyMode();
    }

    /** Demonstrates that extra actions can be taken when the form goes into Save
     * @return true if the form validations passes
     */
    public boolean actionSave() {
        if (!presentation.canCloseChildDialogs()) {
            return false;
        }

        if (saveCurrentRecord()) {
            // In modes 1 and 6 a save that did not create the customer keeps the form open with
            // its data, so the user can correct and retry.
            if ((presentation.getMode() == 1 || presentation.getMode() == 6)
                 && !presentation.isCustomerCreated()) {
                return false;
            }

            // The saved object is handed to the selection field before the form is cleared, so the
            // key field still shows the customer just saved.
            presentation.srfCustomer.setPersistentObject(presentation.getObject());
            presentation.setCurrentObject(null);
            presentation.setMode(3);
            clearAllFields();
            presentation.setCustomerCreated(false);
            previousCustomerID = -2147483648L;
            // When the user saves the customer in the wizard form, go to the next form
            if (MainFrame.getInstance().isWizardCurrent()) {
                MainFrame.getInstance().actionNextStepWizardWorkflow();
            }
            return true;
        } else {
            return false;
        }  
    }

    /** Demonstrates that extra actions can be taken when the form goes into Cancel mode. Besides calling the
     *  super class, the previously loaded customer is forgotten
     */
    public void actionCancel() {
        super.actionCancel();
        previousCustomerID = -2147483648L;
    }

    /** Demonstrates that extra actions can be taken when enter is pressed in a key field, e.g. load the current
     * selected item by the used in the key selection field
     */
    protected void actionEnterPressed() {
        PersistentObject po;
        // Loading is allowed only in mode 3, the browse mode this form starts in; in any other
        // mode the key field is not used to load.
        if (presentation.getMode() != 3) {
            return;
        }
        try {
            presentation.prepareLazyLoading();
            po = presentation.srfCustomer.getSelectedCustomer();
            if (po == null) {
                presentation.setCurrentObject(new Customer());
                presentation.fillDefaultValues();
                disableModifyingButtons();
                // Resetting the sentinel here means picking a real customer afterwards is never
                // mistaken for the one loaded before.
                previousCustomerID = -2147483648L;
                return;
            }

            // Do nothing if current object has just been loaded
            if (previousCustomerID == po.getID()) {
                return;
            }

            po = presentation.load(po.getID());
            presentation.setCurrentObject(po);
            previousCustomerID = po.getID();
            actionAfterLoad();
            presentation.srfCustomer.selectFocusValue();
        } catch (Exception e) {
            ExceptionHandler.handle(e, res.getString("msgCustomer_not_found"), true);
            e.printStackTrace();
            presentation.fillDefaultValues();
        }
    }

    /**
     * - enable key field
     */
    public void enableKeyFields(){
        presentation.srfCustomer.setEnabled(true);
    }

    /** Demostrates how to instantiate the UI Object
     * @return the new instantiated UI Object
     */
    protected JABSPresentationObject createPresentationObject() {
        // The listener is created before the presentation so it can be registered on the selection
        // field once that exists.
        myActionListener = new MyActionListener(this, null);
        presentation = new JCustomer();
        presentation.setAccessController(getAccessController());
        presentation.setParentPresentationObject(this);
        presentation.setMode(3);
        presentation.srfCustomer.addActionListener(myActionListener);
        presentation.setCurrentObject(new Customer());
        presentation.srfCustomer.setRememberLastCustomer(true);
        // Deselect the value containined in the field in order for the user to receive the focus on it
        presentation.srfCustomer.selectDefaultValue();
        // Show instruction after open the screen
        presentation.srfCustomer.setCalledFromMainFrame(true);
        presentation.srfCustomer.setShowInstructions(true, "Customer");

        return presentation;
    }

    /** Demonstrates how to kill the UI Object
     * @return true if the super class returns true
     */
    public boolean actionDestroy() {
        if (super.actionDestroy()) {
            try {
                // Removing the listener stops Enter events from reaching a form whose presentation
                // is set to null just below.
                if (presentation != null && presentation.srfCustomer != null)
                    presentation.srfCustomer.removeActionListener(myActionListener);
                if (presentation != null && presentation.deliverySchemesPerStopTable != null)
                    presentation.deliverySchemesPerStopTable.setPrevCustomerId(-1);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            presentation = null;
            return true;
        }
        return false;
    }

    protected PersistentObject getPersistentObject() {
        return null;
    }

    /**
     * Demostrates how to enable all fields after user click on add/edit.
     */
    public void enableAllFields() {
        super.enableAllFields();
        presentation.setEnabled(true);
    }

    public void setMode(int mode){
        super.setMode(mode);
        presentation.srfAccountReceivable.setCustomerMode(mode);
        // Mode 3 puts the customer selection field in mode 1 and every other form mode in mode 2.
        // The CRM lock is applied again because a mode change can re-enable Add and Duplicate.
        if (getMode() == 3) {
            presentation.srfCustomer.setMode(1);
        } else {
            presentation.srfCustomer.setMode(2);
        }

        if (hasCRM) {
            btnAdd.setEnabled(false);
            btnDuplicate.setEnabled(false);
        }
    }

    /**
     * Actions after the a record is loaded from the database: enables the buttons according to the
     * settings and the user's form controls.
     */
    public void actionAfterLoad() {
        // The superclass enables the buttons first; the checks below can only narrow what it
        // enabled. Delete is also gated on isAllowingAdd.
        super.actionAfterLoad();
        if (hasCRM) {
            btnDuplicate.setEnabled(false);
        }
        if (btnAdd != null) {
            btnAdd.setEnabled(btnAdd.isEnabled() && ErpSettings.getInstance().isAllowingAdd()
                              && (formControls == null || formControls.get("ADD").intValue() ==0));
        }
        if (btnDuplicate != null) {
            btnDuplicate.setEnabled(btnDuplicate.isEnabled() && ErpSettings.getInstance().isAllowingAdd()
                                    && (formControls == null || formControls.get("ADD").intValue() ==0));
        }
        if (btnDelete != null) {
            btnDelete.setEnabled(btnDelete.isEnabled() && ErpSettings.getInstance().isAllowingAdd()
                                 && (formControls == null || formControls.get("DELETE").intValue() ==0));
        }
        if (btnModify != null) {
            btnModify.setEnabled(btnModify.isEnabled()
                                 && (formControls == null || formControls.get("MODIFY").intValue() ==0));
        }
    }

    /**
     * Actiunea executa Duplicate
     */
    public boolean actionDuplicate() {
        // Access level 1 cannot duplicate.
        if (getAccessLevel() == 1){
            return false;
        }
        absPresentationObject.setMode(1);
        // For a duplicate mode
        ((JCustomer) absPresentationObject).setModeForSuppressCheckBoxes(4);
        enableAllFields();
        PersistentObject po = absPresentationObject.getCurrentObject().makeCopy();
        // An ID of -1 makes the copy save as a new record instead of overwriting the source
        // customer.
        po.setID(-1L);
        absPresentationObject.setCurrentObject(po);
        firstKeyFieldGetFocus();
        // Cleared after filling the copy, so the copy alone does not count as an unsaved change.
        absPresentationObject.setSomethingChanged(false);
        return true;
    }
}
