/*
 * Builds two results from the debtors' open AR transactions: finance charge records, and a run of
 * statements written one after another to a single text file. generateStatementsOnTrans fills the
 * statements list and exportStatementsForAMM reads it. The export must therefore follow a
 * statement run on the same instance, and it only sees that run's debtors. For each debtor,
 * addLines collects the open debits and credits up to the cut-off date into text lines and a
 * balance, and storeStatement records the statement with one line per invoice.
 * generateFinanceCharges uses its own transaction; the statement methods use the caller's and
 * leave it open.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Generates the statements of the debtors (their open AR transactions up to the cut-off date, with
 * the balance) as a text file in the directory of plant setting TEXTPRINTDIR, and the finance charges
 * on the debts that were open before a cut-off date (plant setting FINANCECHARGEPERCENTAGE percent).
 * The statements of a run can be exported for AmeriPride to the directory of STATEMENTEXPORTDIR.
 * Each statement is also stored as an invoice header of document type 3 (dated the statement date,
 * its amount the balance) with a STATEMENTLINE per invoice it lists, so it can be found for reprint
 * and from the open charges.
 */
public class StatementGenerator extends MethodObject {
    /**
     * Lines end in carriage return and line feed. Each statement ends with a form feed after its
     * balance line, so a printer starts the next debtor on a new page.
     */
    private static final String CRLF = "\r\n";
    private static final String FORM_FEED = "\f";

    private final Session session;

    private transient IPDARTransaction pdARTransaction;
    private transient IPDFinanceCharge pdFinanceCharge;
    private transient IPDCustomer pdCustomer;
    private transient IPDCustomerBillingInfo pdCustomerBillingInfo;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDStatementLine pdStatementLine;

    /** The statements of the last run: per debtor the lines "date;invoice;debit/credit;open amount" and the balance. */
    private final ArrayList statements = new ArrayList();

    public StatementGenerator(Session session) {
        super();
        this.session = session;
    }

    /** Creates the finance charges of the debtors with debts still open that date from before the cut-off date. */
    public void generateFinanceCharges(ProxyCallbackProgressListenerWithLogger proxyPL, Date cutOffDate) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            String setting = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "FINANCECHARGEPERCENTAGE");
            // A missing or blank setting gives 0, and then no charge is created. A value that is
            // not a number makes parseDouble throw before any debtor is read.
            double percentage = (setting == null || setting.trim().length() == 0) ? 0 : Double.parseDouble(setting.trim());
            Date today = new Date(System.currentTimeMillis());
            ArrayList<Customer> debtors = pdCustomer.getCollectionByCustomerNumberRange(trans, 0L, 999999999999L);
            proxyPL.setNoOfUnitsBar(debtors.size());
            for (Customer debtor : debtors) {
                double overdue = 0;
                ArrayList debits = pdARTransaction.getOpenDebitARTransactions(trans, debtor.getID(), false, false);
                if (debits != null) {
                    for (Object o : debits) {
                        ARTransaction at = (ARTransaction) o;
                        // Only debts dated strictly before the cut-off date count; undated ones
                        // and those on or after it are left out. Open credits are not read, so
                        // they never lower the overdue amount.
                        if (at.getArtransactionDate() != null && ABSUtil.compareSQLDates(at.getArtransactionDate(), cutOffDate) < 0) {
                            overdue += at.getAmountOpen();
                        }
                    }
                }
                if (overdue > 0 && percentage > 0) {
                    FinanceCharge fc = new FinanceCharge();
                    fc.setCustomerLink(new CustomerLink(debtor.getID()));
                    fc.setCutOffDate(cutOffDate);
                    fc.setDateProcessed(today);
                    fc.setPercentage(percentage);
                    // For example, 1250.00 overdue at 1.5 percent gives 1250 * 1.5 / 100 = 18.75,
                    // rounded to 2 decimals.
                    fc.setAmountDue(ABSUtil.round(overdue * percentage / 100.0, 2));
                    pdFinanceCharge.create(trans, fc);
                }
                proxyPL.incrementBar();
            }
            // The commit comes only after every debtor is done; an exception before it skips the
            // commit.
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Writes the statements of the debtors in the number range (sorted on number, 1, or name, 2) as
     * of the cut-off date, of the statement frequency when one is given; debtors with a zero balance
     * only with includeZeroAmount.
     */
    public void generateStatementsOnTrans(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL, int sortOn, Date cutOffDate,
            Date statementDate, long minCustNo, long maxCustNo, long frequencyID, boolean includeZeroAmount, String minChainCode,
            String maxChainCode, long layoutID, long defaultBUId) throws Exception {
        // Cleared at the start of every run, so a later export only sees the debtors this run
        // writes.
        statements.clear();
        // A maximum of 0 or less means no upper bound.
        ArrayList<Customer> debtors = pdCustomer.getCollectionByCustomerNumberRange(trans, minCustNo, maxCustNo <= 0 ? 999999999999L : maxCustNo);
        // with their names, which the sort on name and the statements' text read
        for (int i = 0; i < debtors.size(); i++) {
            debtors.set(i, pdCustomer.getCustomerMinimalInfo(trans, debtors.get(i).getID()));
        }
        if (sortOn == 2) {
            // String.valueOf turns a null name into the text null, so the comparator never gets
            // null. Any sortOn other than 2 sorts on number.
            Collections.sort(debtors, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        } else {
            Collections.sort(debtors, (a, b) -> Long.compare(a.getNumber(), b.getNumber()));
        }
        proxyPL.setNoOfUnitsBar(debtors.size());
        // The statement headers go to the given business unit when defaultBUId is positive, but
        // the output folder is always read from the current business unit's plant.
        BusinessUnit statementBU = defaultBUId > 0 ? new BusinessUnit(defaultBUId) : session.getCurrentBusinessUnit();
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
        // The millisecond timestamp in the name gives each run its own file. The file is created
        // before the loop, so a run with no statements still leaves an empty file.
        File file = new File(dir, "STATEMENTS_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
        // the folder below the server's install folder that the seed names may not be there yet
        file.getParentFile().mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Customer debtor : debtors) {
                // When a frequency is given, debtors whose billing info has another frequency, no
                // frequency or no row at all are skipped.
                if (frequencyID > 0 && !hasStatementFrequency(trans, debtor, frequencyID)) {
                    proxyPL.incrementBar();
                    continue;
                }
                ArrayList lines = new ArrayList();
                ArrayList listed = new ArrayList();
                double balance = 0;
                // Both sums are of open amounts as stored, and the credits are subtracted here:
                // 100 open in debits and 30 in credits give a balance of 70.
                balance += addLines(lines, listed, pdARTransaction.getOpenDebitARTransactions(trans, debtor.getID(), false, false), cutOffDate, 1);
                balance -= addLines(lines, listed, pdARTransaction.getOpenCreditARTransactions(trans, debtor.getID(), false, false), cutOffDate, -1);
                // A debtor with no transaction up to the cut-off date is always skipped. The zero
                // test is on the balance rounded to 2 decimals, so 0.004 counts as zero.
                if (lines.isEmpty() || (!includeZeroAmount && ABSUtil.round(balance, 2) == 0)) {
                    proxyPL.incrementBar();
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(debtor.getNumber()).append(' ').append(debtor.getName()).append(CRLF);
                sb.append(ABSUtil.formatSimpleDate(statementDate)).append(CRLF);
                for (Object l : lines) {
                    sb.append(l).append(CRLF);
                }
                sb.append("BALANCE;").append(ABSUtil.round(balance, 2)).append(CRLF).append(FORM_FEED);
                writer.write(sb.toString());
                // The export reads only these number;balance entries, not the printed lines.
                statements.add(debtor.getNumber() + ";" + ABSUtil.round(balance, 2));
                // The statement is stored on the caller's transaction, which this method never
                // commits.
                storeStatement(trans, debtor, statementBU, statementDate, cutOffDate, balance, listed);
                proxyPL.incrementBar();
            }
        } finally {
            // Closed in finally so the file is released even when a debtor's lookup or store
            // throws.
            writer.close();
        }
        proxyPL.setMessage(file.getPath());
    }

    /** Exports the balances of the statements of the last run for AmeriPride ("debtor;balance" lines). */
    public void exportStatementsForAMM(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL, CallbackObject pl) throws Exception {
        // Does nothing when the last run wrote no statement, or when the company short name is not
        // AMM (compared without regard to case).
        if (statements.isEmpty() || !"AMM".equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
            return;
        }
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "STATEMENTEXPORTDIR");
        // Unlike the statement folder, this folder is not created here, so it must already exist.
        File file = new File(dir, "STATEMENTEXPORT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Object s : statements) {
                writer.write(s + CRLF);
            }
        } finally {
            writer.close();
        }
        proxyPL.setMessage(file.getPath());
    }

    /**
     * Stores the statement of the debtor: an invoice header of document type 3 with the balance as
     * its amount, and a statement line per invoice of the listed transactions.
     */
    private void storeStatement(Transaction trans, Customer debtor, BusinessUnit bu, Date statementDate, Date cutOffDate, double balance,
            ArrayList listed) throws ServerArchipelException {
        InvoiceHeader statement = new InvoiceHeader();
        statement.setDocumentType(3);
        statement.setCustomer(debtor);
        statement.setBillToCustomer(debtor);
        statement.setDebtor(new Debtor(debtor.getID()));
        statement.setInvoiceBusinessUnit(bu);
        statement.setInvoiceDate(statementDate);
        // Without a cut-off date, the statement date is also the end date.
        statement.setEndDate(cutOffDate != null ? cutOffDate : statementDate);
        // the date the statement's print ages the open amounts from (AR aging by due date)
        statement.setPaymentTermsDueDate(statementDate);
        statement.setCurrency(debtor.getCurrency());
        statement.setPreBilledAmount(ABSUtil.round(balance, 2));
        statement.setPayThisAmount(ABSUtil.round(balance, 2));
        pdInvoiceHeader.create(trans, statement);
        // The number is assigned after the header is created, from the sequence named by the
        // prefix.
        pdInvoiceHeader.updateInvoiceNumber(trans, statement, "SEQ_STATEMENT_");
        ArrayList<Long> seen = new ArrayList<Long>();
        for (Object o : listed) {
            ARTransaction at = (ARTransaction) o;
            // Transactions without an invoice header are left out. Several transactions on one
            // invoice give a single statement line, kept unique by header ID in seen.
            if (at.getInvoiceHeader() == null || seen.contains(Long.valueOf(at.getInvoiceHeader().getID()))) {
                continue;
            }
            seen.add(Long.valueOf(at.getInvoiceHeader().getID()));
            StatementLine line = new StatementLine();
            line.setStatementHeader(statement);
            line.setInvoiceHeader(at.getInvoiceHeader());
            pdStatementLine.create(trans, line);
        }
    }

    /** Whether the debtor gets its statements at the frequency (the statement frequency of its billing info). */
    private boolean hasStatementFrequency(Transaction trans, Customer debtor, long frequencyID) throws ServerArchipelException {
        CustomerBillingInfo cbi = new CustomerBillingInfo(debtor.getID());
        try {
            // A debtor with no billing info row counts as not having the frequency, so the run
            // goes on instead of failing.
            pdCustomerBillingInfo.loadInfo(trans, cbi, false);
        } catch (NoDataFoundException e) {
            return false;
        }
        return cbi.getStatementFrequency() != null && cbi.getStatementFrequency().getID() == frequencyID;
    }

    /**
     * Adds the lines of the transactions up to the cut-off date (and the transactions to listed);
     * returns the sum of their open amounts.
     */
    private double addLines(ArrayList lines, ArrayList listed, ArrayList transactions, Date cutOffDate, int sign) {
        double sum = 0;
        // A null list adds no lines and contributes 0 to the balance.
        if (transactions == null) {
            return 0;
        }
        for (Object o : transactions) {
            ARTransaction at = (ARTransaction) o;
            // Only transactions dated after the cut-off date are skipped; undated ones are kept,
            // and so is every transaction when cutOffDate is null.
            if (cutOffDate != null && at.getArtransactionDate() != null && ABSUtil.compareSQLDates(at.getArtransactionDate(), cutOffDate) > 0) {
                continue;
            }
            // The sum takes the open amount unsigned while the printed line applies the sign, so a
            // credit with 30 open prints as -30 but returns 30 for the caller to subtract.
            sum += at.getAmountOpen();
            listed.add(at);
            lines.add(ABSUtil.formatSimpleDate(at.getArtransactionDate()) + ";" + at.getInvoiceNumber() + ";" + at.getDebitCredit() + ";"
                    + ABSUtil.round(sign * at.getAmountOpen(), 2));
        }
        return sum;
    }
}
