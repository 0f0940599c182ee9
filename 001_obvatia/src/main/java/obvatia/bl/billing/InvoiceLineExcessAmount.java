/*
 * Extends InvoiceLine with the fields of an excess-amount line: a capped amount, the customer to
 * invoice, an insurance policy number, an invoice-to code and a list of client rest amounts. All
 * members only store and return values.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;

/**
 * InvoiceLineExcessAmount entity.
 */
public class InvoiceLineExcessAmount extends InvoiceLine {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty raw list, so the getter never returns null unless null is set; it returns
     * the live list, not a copy.
     */
    private ArrayList allClientRestAmounts = new ArrayList();
    /**
     * Stored apart from the inherited amount; setting one does not cap or change the other.
     */
    private double cappedAmount;
    /**
     * Holds only the id of another line, not an object reference, so it is 0 until set.
     */
    private long customerInvoiceLineID;
    private String insurancePolicyNumber;
    private Customer invoiceCustomer;
    /**
     * A byte, so only values from -128 to 127 fit; it is not checked or linked to
     * invoicedToCustomer.
     */
    private byte invoiceTo;
    private boolean invoicedToCustomer;

    public InvoiceLineExcessAmount() {
        super();
    }

    public InvoiceLineExcessAmount(long id) {
        super(id);
    }

    public ArrayList getAllClientRestAmounts() {
        return allClientRestAmounts;
    }

    public void setAllClientRestAmounts(ArrayList allClientRestAmounts) {
        this.allClientRestAmounts = allClientRestAmounts;
    }

    public double getCappedAmount() {
        return cappedAmount;
    }

    public void setCappedAmount(double cappedAmount) {
        this.cappedAmount = cappedAmount;
    }

    public long getCustomerInvoiceLineID() {
        return customerInvoiceLineID;
    }

    public void setCustomerInvoiceLineID(long customerInvoiceLineID) {
        this.customerInvoiceLineID = customerInvoiceLineID;
    }

    public String getInsurancePolicyNumber() {
        return insurancePolicyNumber;
    }

    public void setInsurancePolicyNumber(String insurancePolicyNumber) {
        this.insurancePolicyNumber = insurancePolicyNumber;
    }

    public Customer getInvoiceCustomer() {
        return invoiceCustomer;
    }

    public void setInvoiceCustomer(Customer invoiceCustomer) {
        this.invoiceCustomer = invoiceCustomer;
    }

    public byte getInvoiceTo() {
        return invoiceTo;
    }

    public void setInvoiceTo(byte invoiceTo) {
        this.invoiceTo = invoiceTo;
    }

    public boolean isInvoicedToCustomer() {
        return invoicedToCustomer;
    }

    public void setInvoicedToCustomer(boolean invoicedToCustomer) {
        this.invoicedToCustomer = invoicedToCustomer;
    }
}
