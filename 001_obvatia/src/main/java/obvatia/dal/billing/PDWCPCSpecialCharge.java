/*
 * Loads the special charges linked to a customer's weighing category through WCPCSPECIALCHARGE.
 * The link table is queried for charge ids only, in id order. Each charge is then loaded in full
 * through the special charge persistence delegate.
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
 * The special charges of the weighing categories of the customers (WCPCSPECIALCHARGE).
 *
 * @see obvatia.dal.billing.IPDWCPCSpecialCharge
 */
@Repository
public final class PDWCPCSpecialCharge extends PersistenceDelegate<PersistentObject> implements IPDWCPCSpecialCharge {

    public PDWCPCSpecialCharge() {
        // These are the table and key names the inherited persistence code works with.
        TABLENAME = "WCPCSPECIALCHARGE";
        TABLENAME_ID = "WCPCSPECIALCHARGE_ID";
    }



    /** The special charges of the weighing category of the customer. */
    public ArrayList loadSpecialChargesPerCsutomerWeghingCategory(Transaction trans, long customerID, long weighingCategoryID) throws ServerArchipelException {
        ArrayList charges = new ArrayList();
        // One local delegate does all the loads, because the link table holds only the ids.
        PDSpecialCharge pd = new PDSpecialCharge();
        // No matching row gives an empty list.
        for (Long id : StatementPDHelper.selectLongs(trans, "select SPECIALCHARGE_ID from WCPCSPECIALCHARGE where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? order by SPECIALCHARGE_ID",
                customerID, weighingCategoryID)) {
            obvatia.bl.billing.SpecialCharge sc = new obvatia.bl.billing.SpecialCharge(id);
            pd.loadInfo(trans, sc);
            charges.add(sc);
        }
        return charges;
    }
}
