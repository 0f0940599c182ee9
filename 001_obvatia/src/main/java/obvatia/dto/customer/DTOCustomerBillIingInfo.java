/*
 * Holds a customer's billing choices: the consolidated invoice flag, payment terms, a print
 * setting and a consolidated layout code. The flag is set only by a constructor. The other values
 * have setters.
 */
package obvatia.dto.customer;

import java.io.Serializable;

public class DTOCustomerBillIingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean consolidatedInvoice;
    private String paymentTerms;
    /**
     * An int whose values are not interpreted in this class.
     */
    private int printInvoice;
    private String consolidatedInvoiceLayoutCode;

    /**
     * printInvoice stays 0, and payment terms and layout code stay null.
     */
    public DTOCustomerBillIingInfo(boolean consolidatedInvoice) {
        this.consolidatedInvoice = consolidatedInvoice;
    }

    public DTOCustomerBillIingInfo(boolean consolidatedInvoice, int printInvoice) {
        this.consolidatedInvoice = consolidatedInvoice;
        this.printInvoice = printInvoice;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public void setPrintInvoice(int printInvoice) {
        this.printInvoice = printInvoice;
    }

    public void setConsolidatedInvoiceLayoutCode(String consolidatedInvoiceLayoutCode) {
        this.consolidatedInvoiceLayoutCode = consolidatedInvoiceLayoutCode;
    }

    public boolean isConsolidatedInvoice() {
        return consolidatedInvoice;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public int getPrintInvoice() {
        return printInvoice;
    }

    public String getConsolidatedInvoiceLayoutCode() {
        return consolidatedInvoiceLayoutCode;
    }
}
