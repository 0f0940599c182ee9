/*
 * Reads and writes TAXDEFINITION, the per-state flag that suppresses a tax group's tax. Reading
 * returns loaded TaxGroup objects through a PDTaxGroup. Writing replaces each state and group pair
 * by a delete followed by an insert, all in the caller's transaction.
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
 * The tax definitions of the states: per state the tax groups whose tax is suppressed (TAXDEFINITION).
 *
 * @see obvatia.dal.billing.IPDTaxDefinition
 */
@Repository
public final class PDTaxDefinition extends PersistenceDelegate<PersistentObject> implements IPDTaxDefinition {

    /**
     * Only the table name and key column are set; rows are read and written by the explicit
     * queries below.
     */
    public PDTaxDefinition() {
        TABLENAME = "TAXDEFINITION";
        TABLENAME_ID = "TAXDEFINITION_ID";
    }



    /** The tax groups whose tax the state suppresses. */
    public ArrayList getTaxGroupsToSuppress(Transaction trans, obvatia.bl.billing.States states) throws ServerArchipelException {
        ArrayList groups = new ArrayList();
        // A fresh tax group delegate per call loads each selected key, in key order.
        PDTaxGroup pd = new PDTaxGroup();
        for (Long id : StatementPDHelper.selectLongs(trans, "select TAXGROUP_ID from TAXDEFINITION where STATES_ID = ? and SUPPRESS = 'Y' order by TAXGROUP_ID", states.getID())) {
            obvatia.bl.billing.TaxGroup tg = new obvatia.bl.billing.TaxGroup(id);
            pd.loadInfo(trans, tg);
            groups.add(tg);
        }
        return groups;
    }

    /**
     * Stores the tax definitions: each entry is a row (state key, tax group key, suppress); the state's
     * earlier definition of the group is replaced.
     */
    public void storeAll(Transaction trans, ArrayList taxDefinitions) throws ServerArchipelException {
        for (Object o : taxDefinitions) {
            ArrayList row = (ArrayList) o;
            long states = ((Number) row.get(0)).longValue();
            long taxGroup = ((Number) row.get(1)).longValue();
            // Only Boolean.TRUE counts; null, FALSE or any other object is stored as "N".
            boolean suppress = Boolean.TRUE.equals(row.get(2));
            // Deleting first keeps one row per state and group; if the list names the same pair
            // twice, the later entry is what remains.
            StatementPDHelper.update(trans, "delete from TAXDEFINITION where STATES_ID = ? and TAXGROUP_ID = ?", states, taxGroup);
            StatementPDHelper.update(trans, "insert into TAXDEFINITION (STATES_ID, TAXGROUP_ID, SUPPRESS) values (?, ?, ?)", states, taxGroup, suppress ? "Y" : "N");
        }
    }
}
