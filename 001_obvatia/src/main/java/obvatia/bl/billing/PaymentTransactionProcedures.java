/*
 * Turns each payment transaction into a credit AR transaction of the payment type. It books the
 * credit against the matching invoice or, in open credit mode, against the customer link found by
 * customer number. Each payment reloads its stored state, is booked and marked processed in one
 * commit, or is rolled back and marked as an error in a second commit. The loop then goes on with
 * the next payment. A progress listener counts one unit per payment, and the listener is ended in
 * a finally block.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPaymentTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Books imported payments (payment transactions) in the accounts receivable: a payment of an invoice
 * becomes a credit AR transaction of the invoice's debtor linked to the invoice, a payment without
 * invoice an open credit of the customer. Each payment is committed on its own; one that cannot be
 * booked gets the error status, a booked one the processed status.
 */
public class PaymentTransactionProcedures extends MethodObject {
    /** Type number of payments among the credit AR transaction types. */
    private static final int TYPE_PAYMENT = 2;

    /**
     * Gives the business unit of the AR transactions and is passed on when progress ends.
     */
    private final Session session;

    /**
     * These are transient, so Java serialization of this object leaves them out.
     */
    private transient IPDARTransaction pdARTransaction;
    private transient IPDARTransactionType pdARTransactionType;
    private transient IPDPaymentTransaction pdPaymentTransaction;

    public PaymentTransactionProcedures(Session session) {
        super();
        this.session = session;
    }

    /** Books the payments of invoices; payments of unknown invoices get the error status. */
    public void processPaymentTransaction(CallbackObject pl, Transaction trans, ArrayList paymentTransactions, String remark,
            IPDInvoiceHeader pdInvoiceHeader) throws ServerArchipelException {
        // The false flag makes every payment look up its invoice by number.
        process(pl, trans, paymentTransactions, remark, pdInvoiceHeader, false);
    }

    /** Books the payments as open credits of their customers. */
    public void processOpenCredit(CallbackObject pl, Transaction trans, ArrayList paymentTransactions, String remark,
            IPDInvoiceHeader pdInvoiceHeader) throws ServerArchipelException {
        // The true flag skips the invoice and books against the customer link alone.
        process(pl, trans, paymentTransactions, remark, pdInvoiceHeader, true);
    }

    private void process(CallbackObject pl, Transaction trans, ArrayList paymentTransactions, String remark,
            IPDInvoiceHeader pdInvoiceHeader, boolean openCredit) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();
        try {
            // The payment type is looked up once per run; if this throws, no payment is touched
            // and only the finally block runs.
            ARTransactionType paymentType = pdARTransactionType.getARTransactionType(trans, "C", TYPE_PAYMENT);
            proxyPL.setNoOfUnitsBar(paymentTransactions.size());
            for (Object o : paymentTransactions) {
                PaymentTransaction pt = (PaymentTransaction) o;
                // The payment is reloaded from storage so its status is the stored one and not
                // what the caller's copy holds.
                pdPaymentTransaction.load(trans, pt);
                if (pt.getStatus() == PaymentTransaction.STATUS_PROCESSED) {
                    proxyPL.incrementBar();
                    continue;
                }
                try {
                    ARTransaction at = new ARTransaction();
                    at.setBusinessUnit(session.getCurrentBusinessUnit());
                    at.setDebitCredit("C");
                    at.setARTransactionType(paymentType);
                    // The amount is rounded with ABSUtil.round at 6 before booking.
                    at.setAmount(ABSUtil.round(pt.getAmount(), 6));
                    at.setArtransactionDate(pt.getPaymentDate() != null ? pt.getPaymentDate() : new Date(System.currentTimeMillis()));
                    at.setRemark(remark);
                    // The transaction is created open, so it stays open for later matching.
                    at.setOrigin(1);
                    at.setIsOpen_YN(true);
                    if (!openCredit) {
                        SelectionCriteria sc = new SelectionCriteria();
                        // If several invoices match the number, only the first one found is used.
                        sc.addCondition("invoicenumber", 1, Long.valueOf(pt.getInvoiceNumber()), 9);
                        ArrayList invoices = pdInvoiceHeader.getCollection(trans, sc);
                        if (invoices == null || invoices.isEmpty()) {
                            // Thrown so the catch below marks this payment as an error instead of
                            // booking it without an invoice.
                            throw new ServerArchipelException("invoice " + pt.getInvoiceNumber(), "invoice " + pt.getInvoiceNumber());
                        }
                        InvoiceHeader ih = (InvoiceHeader) invoices.get(0);
                        at.setInvoiceHeader(ih);
                        at.setInvoiceNumber(ih.getInvoiceNumber());
                        // The bill-to link is the invoice's debtor and the delivery link is its
                        // customer, and the currency follows the invoice.
                        at.setBillToCustomerLinK(new CustomerLink(ih.getDebtor().getID()));
                        at.setDelToCustomerLink(new CustomerLink(ih.getCustomer().getID()));
                        at.setCurrency(ih.getCurrency());
                    } else {
                        // Reads the CUSTOMER_LINK_ID of the CUSTOMER_LINK row whose CUSTOMERNUMBER
                        // is the payment's customer number; a result of 0 or less is treated as no
                        // such customer.
                        long customerLinkID = HelperService.getIDByCode(trans, "CUSTOMER_LINK", "CUSTOMERNUMBER", "CUSTOMER_LINK_ID",
                                Long.valueOf(pt.getCustomerNumber()));
                        if (customerLinkID <= 0) {
                            throw new ServerArchipelException("customer " + pt.getCustomerNumber(), "customer " + pt.getCustomerNumber());
                        }
                        at.setBillToCustomerLinK(new CustomerLink(customerLinkID));
                        at.setDelToCustomerLink(new CustomerLink(customerLinkID));
                    }
                    // The AR transaction and the processed status go into one commit, so a payment
                    // is either booked and processed or neither.
                    pdARTransaction.create(trans, at);
                    pt.setStatus(PaymentTransaction.STATUS_PROCESSED);
                    pdPaymentTransaction.store(trans, pt);
                    trans.commit();
                } catch (ServerArchipelException e) {
                    // The rollback drops anything written for this payment, and the error status
                    // is then stored and committed on its own.
                    trans.rollback();
                    ExceptionHandlerServer.handleWithLogOnly(e, "payment transaction " + pt.getID());
                    pt.setStatus(PaymentTransaction.STATUS_ERROR);
                    pdPaymentTransaction.store(trans, pt);
                    trans.commit();
                    // The listener keeps the message of the last failure.
                    proxyPL.setMessage(e.getMessage());
                }
                // The bar moves once per payment, whether it was booked, failed or skipped.
                proxyPL.incrementBar();
            }
        } finally {
            // Runs on any exit; an exception other than ServerArchipelException leaves the loop
            // and reaches the caller after this.
            proxyPL.endProcess(session);
        }
    }
}
