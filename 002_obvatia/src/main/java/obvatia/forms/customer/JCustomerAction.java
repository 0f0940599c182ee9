package obvatia.forms.customer;

import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.bl.customer.CustomerInterface;

import java.util.ArrayList;

/**
 * The actions of the customer screen between its fields (JCustomerBasic) and its layout
 * (JCustomer), and the state they share.
 */
public abstract class JCustomerAction extends JCustomerBasic {

    /** The ERP interface record the customer is created from; null when none. */
    protected CustomerInterface custInterface;

    /** The lists the fixed combo boxes are filled from (ICustomerMgr.getFixedInfoForCombosInCustomerScreen). */
    protected ArrayList comboFixedInfo;

    /** The mode the suppress check boxes are set for. */
    protected int modeForSuppressCheckBoxes;

    /** The details of a customer not saved yet (see JCustomerInner). */
    protected ArrayList invoiceAppendixes;
    protected ArrayList allInvoiceAppendixesForAddMode;
    protected CustomerCoverPageInfo coverPageInfo;
    protected CustomerEDIInfo customerEDIInfo;

    /** Whether the customer of the add mode was created by the last save. */
    private boolean customerCreated;

    public boolean isCustomerCreated() {
        return customerCreated;
    }

    public void setCustomerCreated(boolean customerCreated) {
        this.customerCreated = customerCreated;
    }

    public void setModeForSuppressCheckBoxes(int mode) {
        this.modeForSuppressCheckBoxes = mode;
    }
}
