/*
 * A persistent record of one imported payment: who paid, which invoice, how much and when, plus a
 * status. PaymentTransactionProcedures reads the status to skip payments already booked and writes
 * the processed or error status back after each booking attempt.
 */
package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/**
 * PaymentTransaction entity.
 */
public class PaymentTransaction extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /** The states of an imported payment. */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_CORRECTED = 1;
    public static final int STATUS_ERROR = 2;
    /**
     * Payments at this status are skipped when processing runs again, so a rerun does not book
     * them twice.
     */
    public static final int STATUS_PROCESSED = 3;

    /**
     * A new object starts at 0, which is STATUS_NEW.
     */
    private int status;
    private long customerNumber;
    private long invoiceNumber;
    /**
     * Rounded with ABSUtil.round when it becomes an AR transaction amount.
     */
    private double amount;
    /**
     * When null, the booking uses the current date instead.
     */
    private Date paymentDate;

    public PaymentTransaction() {
        super();
    }

    public PaymentTransaction(long id) {
        super(id);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /** The number of the customer (debtor) who paid. */
    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    /** The invoice the payment is for; 0 for a payment without invoice (an open credit). */
    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }
}
