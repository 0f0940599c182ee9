/*
 * Derives and stores the payment reference of an invoice. fillAcceptGiroFields brings the invoice
 * number to fifteen digits and weights them from the right. It turns the weighted sum into one
 * check digit placed in front, then writes the sixteen-character result onto the invoice object
 * and into its INVOICEHEADER row through the given transaction.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import org.apache.log4j.Logger;

/**
 * The procedures around the payment references (accept giro) of invoices, for the session's
 * business unit. The consolidated invoice generator makes one per run.
 */
public class AcceptGiroReferenceProcedures extends MethodObject {
    private static final Logger logger = Logger.getLogger(AcceptGiroReferenceProcedures.class);

    /** Weights of the digits of a payment reference, from the rightmost digit on. */
    private static final int[] WEIGHTS = {2, 4, 8, 5, 10, 9, 7, 3, 6, 1};

    private final Session session;

    private transient IPDInvoiceHeader pdInvoiceHeader;

    public AcceptGiroReferenceProcedures(Session session) {
        super();
        this.session = session;
    }

    /**
     * Gives the invoice its payment reference: the invoice number in fifteen digits behind a check
     * digit (modulus 11 over the weighted digits), and stores it with the invoice.
     */
    public void fillAcceptGiroFields(Transaction trans, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, InvoiceHeader ih)
            throws ServerArchipelException {
        // Math.abs drops a minus sign. A number of more than fifteen digits keeps only its last
        // fifteen, and a shorter one is padded with zeros on the left.
        String number = String.valueOf(Math.abs(ih.getInvoiceNumber()));
        if (number.length() > 15) {
            number = number.substring(number.length() - 15);
        }
        while (number.length() < 15) {
            number = "0" + number;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // i counts from the rightmost digit, so after ten digits the weights start over, and
            // the eleventh digit from the right gets weight 2 again.
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += digit * WEIGHTS[i % WEIGHTS.length];
        }
        // Example: invoice 123 puts weights 2, 4 and 8 on the digits 3, 2 and 1, so the sum is 6 +
        // 8 + 8 = 22; 22 % 11 = 0 gives 11, which maps to 0, and the reference is
        // 0000000000000123. Invoice 5 gives a sum of 10 and a check of 1, so its reference is
        // 1000000000000005. Mapping 10 and 11 keeps the check a single digit.
        int check = 11 - (sum % 11);
        if (check == 10) {
            check = 1;
        } else if (check == 11) {
            check = 0;
        }
        ih.setAcceptGiroReference(check + number);
        logger.debug("payment reference " + ih.getAcceptGiroReference() + " for invoice " + ih.getInvoiceNumber() + " of business unit "
                + session.getCurrentBusinessUnit().getID());
        // Written with the caller's transaction, after the reference has been set on the invoice
        // object.
        pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "ACCEPTGIROREFERENCE", ih.getID(), ih.getAcceptGiroReference());
    }
}
