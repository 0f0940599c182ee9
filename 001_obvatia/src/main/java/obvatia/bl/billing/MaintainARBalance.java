/*
 * Closes or reopens an accounts receivable period inside one database transaction, taken from
 * TransactionManager for the session. Both public methods report progress through a proxy of the
 * caller's callback. On any exception they roll back and hand it to ExceptionHandlerServer, and in
 * finally they always release the transaction and end the progress. The transient data-access
 * fields must be set before either method runs. getDecimals supplies the rounding used for every
 * amount of a new balance.
 */
package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Closes and reopens the financial periods of the accounts receivable of the session's business
 * unit. Closing books the AR transactions and settled route controls not yet in a balance into a
 * new balance (start balance, invoices, payments, discounts, other debits and credits, end
 * balance); reopening takes the last balance back out.
 */
public class MaintainARBalance extends MethodObject {
    /** AR transaction type numbers: invoices (debit), payments and discounts (credit). */
    private static final int TYPE_INVOICE = 1;
    private static final int TYPE_PAYMENT = 2;
    private static final int TYPE_DISCOUNT = 4;

    private final Session session;

    private transient IPDARBalance pdARBalance;
    private transient IPDPlant pdPlant;
    private transient IPDCountry pdCountry;

    public MaintainARBalance(Session session) {
        super();
        this.session = session;
    }

    /**
     * Closes the period up to today. The settled route controls are checked first: when their COD
     * and charge totals differ from those of their AR transactions nothing is closed.
     */
    public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(2);
            trans = TransactionManager.getInstance().getTransaction(session);
            // Decimals are fetched first so that the route check and every rounded amount below
            // use the currency's precision.
            int decimals = getDecimals(trans);
            if (!pdARBalance.checkAmounts1(trans, proxyPL, decimals)) {
                proxyPL.setMessage("The route totals differ from the AR transactions: the period is not closed.");
                // Returns without committing; finally still releases the transaction and ends the
                // progress.
                return;
            }
            proxyPL.incrementBar();

            Date today = new Date(System.currentTimeMillis());
            ARBalance previous = pdARBalance.getPreviousBalance(trans);
            ARBalance balance = new ARBalance();
            balance.setBusinessUnit(session.getCurrentBusinessUnit());
            if (previous != null) {
                // The previous balance is loaded before its end balance and end date are read.
                pdARBalance.loadInfo(trans, previous);
                balance.setStartBalance(previous.getEndBalance());
                // The new period starts the day after the previous one ended and carries its end
                // balance forward; with no previous balance it starts at zero with no start date.
                balance.setStartDate(ABSUtil.getDatePlusDays(previous.getEndDate(), 1));
            } else {
                balance.setStartBalance(0);
                balance.setStartDate(null);
            }
            balance.setEndDate(today);
            // Debit invoices use type 1, and credit payments and discounts use types 2 and 4; each
            // total is rounded to the currency decimals on its own.
            balance.setInvoiceAmount(ABSUtil.round(pdARBalance.getAmountAR(trans, "D", TYPE_INVOICE), decimals));
            balance.setPaymentsAmount(ABSUtil.round(pdARBalance.getAmountAR(trans, "C", TYPE_PAYMENT), decimals));
            balance.setDiscountsAmount(ABSUtil.round(pdARBalance.getAmountAR(trans, "C", TYPE_DISCOUNT), decimals));
            balance.setMiscPlusAmount(ABSUtil.round(pdARBalance.getMiscAmount(trans, true), decimals));
            balance.setMiscMinAmount(ABSUtil.round(pdARBalance.getMiscAmount(trans, false), decimals));
            // The end balance is total debit minus total credit, rounded again; for example, a
            // debit of 1500.40 and a credit of 400.15 with two decimals give 1100.25.
            balance.setEndBalance(ABSUtil.round(pdARBalance.getEndBalanceDebit(trans, decimals) - pdARBalance.getEndBalanceCredit(trans, decimals), decimals));
            // The balance row must be created first, because its new id is what the following two
            // updates write onto the transactions and route controls.
            long id = pdARBalance.create(trans, balance);
            pdARBalance.updateAllTransactions(trans, id);
            pdARBalance.updateAllRouteControls(trans, id);
            // Commits only after all three writes, so a failure in any of them leaves nothing
            // booked.
            trans.commit();
            proxyPL.incrementBar();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** Takes the balance back out: its transactions and route controls are open again. */
    public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);
            trans = TransactionManager.getInstance().getTransaction(session);
            // Transactions and route controls are freed from the balance before its row is
            // removed, all in one transaction, so a failure in any step rolls back all three.
            pdARBalance.updateAllTransactionsForReopen(trans, arBalanceID);
            pdARBalance.updateAllRouteControlsForReopen(trans, arBalanceID);
            pdARBalance.remove(trans, arBalanceID);
            trans.commit();
            proxyPL.incrementBar();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** The invoice amount decimals of the plant's currency. */
    private int getDecimals(Transaction trans) throws ServerArchipelException {
        // The plant is loaded first so its country is available, then the country is loaded so its
        // default currency can be read.
        pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
        Country country = session.getCurrentBusinessUnit().getPlant().getCountry();
        pdCountry.loadInfo(trans, country);
        return country.getDefaultCurrency().getInvoiceAmountDecimals();
    }
}
