/*
 * Reads and deletes the ledger accounts linked to products, either per business unit in
 * LEDGERACCOUNTSPERPRODUCT or per stock room in LEDGERACCOUNTSPERPRODUCTSTOCK. Every statement
 * runs on the connection of the caller's Transaction, so committing and closing stay with the
 * caller. The two list lookups share one private reader that binds positional parameters and maps
 * the three selected columns to LedgerAccount objects, while existence checks and deletes go
 * through StatementPDHelper.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The ledger accounts of the products, for sales (LEDGERACCOUNTSPERPRODUCT) and per stock room (LEDGERACCOUNTSPERPRODUCTSTOCK).
 *
 * @see obvatia.dal.billing.IPDLedgerAccountsPerProduct
 */
@Repository
public final class PDLedgerAccountsPerProduct extends PersistenceDelegate<PersistentObject> implements IPDLedgerAccountsPerProduct {

    /**
     * Only the table name and key column are set here; no CREATE, STORE or LOAD statement is
     * defined for this table.
     */
    public PDLedgerAccountsPerProduct() {
        TABLENAME = "LEDGERACCOUNTSPERPRODUCT";
        TABLENAME_ID = "LEDGERACCOUNTSPERPRODUCT_ID";
    }



    /**
     * Binds params in order to placeholders 1 to n with setObject, so their number and order must
     * match the question marks in sql, and the first three columns must be account number,
     * description and export code. The returned list is never null; no matching row gives an empty
     * list.
     */
    private ArrayList accounts(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                obvatia.bl.billing.LedgerAccount la = new obvatia.bl.billing.LedgerAccount();
                la.setAccountNumber(rs.getString(1));
                la.setDescription(rs.getString(2));
                la.setExportCode(rs.getString(3));
                result.add(la);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Result set and statement are closed in finally, also after a failure; the
            // transaction's connection is not closed here.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Removes every account row of the product in that stock room; no match deletes nothing and
     * raises no error.
     */
    public void deleteLedgerAccntsPerProductStock(Transaction trans, long productID, long stockRoomID) throws ServerArchipelException {
        StatementPDHelper.update(trans, "delete from LEDGERACCOUNTSPERPRODUCTSTOCK where PRODUCT_ID = ? and STOCKROOM_ID = ?", productID, stockRoomID);
    }

    /**
     * True when at least one row exists for the product and business unit; several matching rows
     * still give just true.
     */
    public boolean existLedgerAccPerProd(Transaction trans, long productID, long businessUnitID) throws ServerArchipelException {
        return !StatementPDHelper.selectLongs(trans, "select PRODUCT_ID from LEDGERACCOUNTSPERPRODUCT where PRODUCT_ID = ? and BUSINESSUNIT_ID = ?", productID, businessUnitID).isEmpty();
    }

    public boolean existLedgerAccPerProdStock(Transaction trans, long productID, long stockRoomID) throws ServerArchipelException {
        return !StatementPDHelper.selectLongs(trans, "select PRODUCT_ID from LEDGERACCOUNTSPERPRODUCTSTOCK where PRODUCT_ID = ? and STOCKROOM_ID = ?", productID, stockRoomID).isEmpty();
    }

    /**
     * Only the product is filtered, so rows of every business unit come back, sorted by account
     * number.
     */
    public ArrayList getAllLedgerAccPerProd(Transaction trans, long productID) throws ServerArchipelException {
        return accounts(trans, "select ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE from LEDGERACCOUNTSPERPRODUCT where PRODUCT_ID = ? order by ACCOUNTNUMBER", productID);
    }

    /**
     * The business unit is bound twice: a value of 0 or below makes "? <= 0" true and drops the
     * unit filter, so businessUnitID 0 returns the stock-room rows of every unit, while 7 keeps
     * only those of unit 7.
     */
    public ArrayList getAllLedgerAccPerProdStock(Transaction trans, long productID, long stockRoomID, long businessUnitID) throws ServerArchipelException {
        return accounts(trans, "select ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE from LEDGERACCOUNTSPERPRODUCTSTOCK where PRODUCT_ID = ? and STOCKROOM_ID = ? "
                + "and (? <= 0 or BUSINESSUNIT_ID = ?) order by ACCOUNTNUMBER", productID, stockRoomID, businessUnitID, businessUnitID);
    }

    /**
     * nvl turns a NULL LEDGERACCOUNT_ID into -1, so passing ledgerAccountID -1 removes the
     * product's rows that have no ledger account; any other value matches only that account.
     */
    public void removeLedgerAccProduct(Transaction trans, long productID, long businessUnitID, long ledgerAccountID) throws ServerArchipelException {
        StatementPDHelper.update(trans, "delete from LEDGERACCOUNTSPERPRODUCT where PRODUCT_ID = ? and BUSINESSUNIT_ID = ? and nvl(LEDGERACCOUNT_ID, -1) = ?", productID, businessUnitID,
                ledgerAccountID);
    }
}
