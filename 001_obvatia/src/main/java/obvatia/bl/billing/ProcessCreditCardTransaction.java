/*
 * Moves credit card transactions through their statuses and books the matching AR transactions.
 * Export and import go through files: exportTransactions writes every new transaction of the
 * session's current business unit to a CCEXPORT file and marks them sent, and importTransactions
 * reads the CCANSWER files and stores each listed status. The interactive methods (settle, resend,
 * refund, cancel, password reset) each take their own transaction from TransactionManager, commit
 * only after all their updates and release it in finally. Import and export use the caller's
 * transaction and commit it themselves. Refunds and cancellations book a new AR transaction on the
 * opposite side through reverse.
 */
package obvatia.bl.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;

/**
 * Processes the credit card transactions of the business units with the card processor, through
 * files in the directory of plant setting CREDITCARDDIR: new transactions are exported (one line
 * "id;profile number;merchant;amount"), the processor's answers ("id;status") are imported. The
 * statuses: 0 new, 1 sent, 2 settled, 3 refused, 4 refunded, 9 cancelled.
 */
public class ProcessCreditCardTransaction extends MethodObject {
    private static final Logger logger = Logger.getLogger(ProcessCreditCardTransaction.class);

    public static final int STATUS_NEW = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_SETTLED = 2;
    public static final int STATUS_REFUSED = 3;
    public static final int STATUS_REFUNDED = 4;
    public static final int STATUS_CANCELLED = 9;

    private static final String CRLF = "\r\n";

    /**
     * Source of the transactions taken from TransactionManager and of the current business unit
     * that limits the export.
     */
    private final Session session;

    /**
     * The data access objects below are used without null checks, so they must be set before any
     * method runs.
     */
    private transient IPDCreditCardTransaction pdCreditCardTransaction;
    private transient IPDARTransaction pdARTransaction;
    private transient IPDRemitBatch pdRemitBatch;
    private transient IPDBusinessUnit pdBusinessUnit;

    public ProcessCreditCardTransaction(Session session) {
        super();
        this.session = session;
    }

    /** Settles the transactions of each remit batch (key) and closes the batch. */
    public void settleTransactions(CallbackObject pl, HashMap cctsPerRB, BusinessUnit bu, String dialogCode) throws Exception {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            // The bar counts remit batches, not card transactions.
            proxyPL.setNoOfUnitsBar(cctsPerRB.size());
            trans = TransactionManager.getInstance().getTransaction(session);
            // Every key's list is settled; a key that is not a RemitBatch has its transactions
            // settled but no batch status changed.
            for (Iterator it = cctsPerRB.keySet().iterator(); it.hasNext();) {
                Object key = it.next();
                ArrayList ccts = (ArrayList) cctsPerRB.get(key);
                for (Object o : ccts) {
                    pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, ((CreditCardTransaction) o).getID(), STATUS_SETTLED);
                }
                if (key instanceof RemitBatch) {
                    RemitBatch rb = (RemitBatch) key;
                    // The batch status is the ID that AppServer.getStatusID returns for "RB" and
                    // "2" in the session's locale.
                    pdRemitBatch.updateColumn(trans, "REMITBATCH", "STATUS_ID", rb.getID(),
                            Long.valueOf(AppServer.getInstance().getStatusID("RB", "2", session.getLocale())));
                }
                proxyPL.incrementBar();
            }
            // One commit covers all batches, after every update has run.
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** Sends the transactions of the batch again: they become new, to be exported by the next run. */
    public void resendBatch(CallbackObject pl, ArrayList creditCardTransactions, BusinessUnit bu, RemitBatch rb, String dialogCode) throws Exception {
        // Only the status changes; exportTransactions picks these up again because it selects
        // STATUS_NEW.
        updateStatus(pl, creditCardTransactions, STATUS_NEW);
    }

    /**
     * Refunds the transactions: each AR transaction to refund gets a credit of the same type (the full
     * amount, or the refund amount spread over them in their order), and the card transactions get the
     * refunded status.
     */
    public void refundTransactions(CallbackObject pl, ArrayList transactions, BusinessUnit bu, ArrayList<ARTransaction> refundARTrans,
            boolean fullRefund, double refundAmount, String remark, String dialogCode) throws Exception {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(session);
            // left is what remains of refundAmount to spread; on a full refund it is not read.
            double left = refundAmount;
            for (ARTransaction original : refundARTrans) {
                pdARTransaction.load(trans, original);
                // Example: a partial refund of 150 over AR transactions of 100 and 80 gives the
                // first 100 (left 50) and the second min(50, 80) = 50 (left 0); any later one gets
                // 0 and is skipped.
                double amount = fullRefund ? original.getAmount() : Math.min(left, original.getAmount());
                // A zero or negative amount creates no credit, so on a full refund an original
                // with a non-positive amount is skipped too.
                if (amount <= 0) {
                    continue;
                }
                left -= amount;
                // The credit keeps the original's transaction type; remark and bu go to reverse.
                pdARTransaction.create(trans, reverse(original, original.getARTransactionType(), amount, remark, bu));
            }
            // All given card transactions become refunded, whatever amount was actually credited.
            for (Object o : transactions) {
                pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, ((CreditCardTransaction) o).getID(), STATUS_REFUNDED);
            }
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** Cancels the card transaction: its AR transaction is reversed with the given type. */
    public void cancelTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType, String remarkText,
            int action, BusinessUnit bu, String dialogCode) throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // The card transaction is loaded before its AR transaction is read from it.
            pdCreditCardTransaction.load(trans, parentCreditCardTrans);
            ARTransaction original = parentCreditCardTrans.getArtransaction();
            // Without an AR transaction nothing is reversed, but the card transaction is still
            // cancelled.
            if (original != null) {
                pdARTransaction.load(trans, original);
                // The reversal takes the full original amount and the caller's type, unlike a
                // refund, which keeps the original type.
                pdARTransaction.create(trans, reverse(original, arTransType, original.getAmount(), remarkText, bu));
            }
            pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, parentCreditCardTrans.getID(), STATUS_CANCELLED);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Stores the new password of the business unit's account with the processor. */
    public void resetPassword(BusinessUnit bu, String newPassword, Timestamp currentTimestamp) throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // Password and its date are updated in one transaction and committed together.
            pdBusinessUnit.updateColumn(trans, "BUSINESSUNIT", "CREDITCARDPASSWORD", bu.getID(), newPassword);
            pdBusinessUnit.updateColumn(trans, "BUSINESSUNIT", "CREDITCARDPASSWORDDATE", bu.getID(), currentTimestamp);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Reads the processor's answer files of the plant and gives the transactions their status. */
    public void importTransactions(Transaction trans, PlantProcess plantProcess) throws Exception {
        File dir = directory(plantProcess);
        // The name test ignores case, so both CCANSWER1.TXT and ccanswer.dat match.
        File[] files = dir.listFiles((d, name) -> name.toUpperCase().startsWith("CCANSWER"));
        // listFiles returns null when the directory can't be read; then nothing is imported.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lines are read as UTF-8 "id;status"; lines with fewer than two fields are skipped
            // and extra fields ignored.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(";");
                    if (parts.length < 2) {
                        continue;
                    }
                    // A non-numeric id or status throws NumberFormatException and stops the
                    // import; files committed before it stay committed and renamed.
                    pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, Long.parseLong(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                }
            } finally {
                reader.close();
            }
            // Committing per file stores each fully read file's statuses before the file is
            // renamed.
            trans.commit();
            // A failed rename is only logged, and the file keeps its original name.
            if (!file.renameTo(new File(dir, file.getName() + ".DONE"))) {
                logger.warn("could not rename " + file.getPath());
            }
        }
    }

    /** Writes the new transactions of the plant's business unit to a file for the processor; they are then sent. */
    public void exportTransactions(Transaction trans, PlantProcess plantProcess) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("status", 1, Integer.valueOf(STATUS_NEW), 9);
        // Only new transactions of the session's current business unit are selected, not those of
        // plantProcess's plant.
        sc.addCondition("businessunit_id", 1, Long.valueOf(session.getCurrentBusinessUnit().getID()), 9);
        ArrayList ccts = pdCreditCardTransaction.getCollection(trans, sc);
        // With nothing to send no file is created and nothing is committed.
        if (ccts == null || ccts.isEmpty()) {
            return;
        }
        // The name carries the current time to the second in the pattern yyyyMMddHHmmss.
        File file = new File(directory(plantProcess), "CCEXPORT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Object o : ccts) {
                CreditCardTransaction cct = (CreditCardTransaction) o;
                double amount = 0;
                // Without an AR transaction the amount is written as 0.0.
                if (cct.getArtransaction() != null) {
                    pdARTransaction.load(trans, cct.getArtransaction());
                    amount = cct.getArtransaction().getAmount();
                }
                // The amount is written as Java prints a double, such as 12.5, and each line ends
                // with CRLF.
                writer.write(cct.getID() + ";" + cct.getProfileNumber() + ";" + cct.getMerchantID() + ";" + amount + CRLF);
            }
        } finally {
            writer.close();
        }
        // Statuses become sent only after the file is closed, so a write failure leaves them new
        // for the next run.
        for (Object o : ccts) {
            pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, ((CreditCardTransaction) o).getID(), STATUS_SENT);
        }
        trans.commit();
    }

    private File directory(PlantProcess plantProcess) throws ServerArchipelException {
        // Without the setting the working directory is used.
        String dir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "CREDITCARDDIR");
        File file = new File(dir == null ? "." : dir);
        // The result of mkdirs is not checked, so an unusable directory shows up later as
        // listFiles returning null or the export file failing to open.
        file.mkdirs();
        return file;
    }

    /**
     * Shared by resendBatch: one transaction and one commit for all given card transactions.
     */
    private void updateStatus(CallbackObject pl, ArrayList ccts, int status) throws Exception {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(session);
            for (Object o : ccts) {
                pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, ((CreditCardTransaction) o).getID(), status);
            }
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** An AR transaction that takes the amount of the original back, on the other side. */
    private ARTransaction reverse(ARTransaction original, ARTransactionType type, double amount, String remark, BusinessUnit bu) {
        ARTransaction at = new ARTransaction();
        // Falls back to the original's business unit when bu is null.
        at.setBusinessUnit(bu != null ? bu : original.getBusinessUnit());
        at.setBillToCustomerLinK(original.getBillToCustomerLinK());
        at.setDelToCustomerLink(original.getDelToCustomerLink());
        // Any debit/credit value on the original other than "D", null included, gives a debit.
        at.setDebitCredit("D".equals(original.getDebitCredit()) ? "C" : "D");
        at.setARTransactionType(type);
        at.setCurrency(original.getCurrency());
        // The amount is rounded to 6 decimals through ABSUtil.round.
        at.setAmount(ABSUtil.round(amount, 6));
        // Dated from the system clock, not from the original's date.
        at.setArtransactionDate(new Date(System.currentTimeMillis()));
        at.setInvoiceHeader(original.getInvoiceHeader());
        at.setInvoiceNumber(original.getInvoiceNumber());
        // Links the new transaction to the original, on the same invoice as set above.
        at.setParentARTransaction(original);
        at.setRemark(remark);
        at.setIsOpen_YN(true);
        return at;
    }
}
