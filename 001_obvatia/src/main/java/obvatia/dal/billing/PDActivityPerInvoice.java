/*
 * Registers the ACTIVITYPERINVOICE table and its key column with the inherited persistence base
 * class. It defines no SQL or row mapping of its own; the constructor only sets these two names.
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
 * The activities an invoice bills (ACTIVITYPERINVOICE: invoice and activity).
 *
 * @see obvatia.dal.billing.IPDActivityPerInvoice
 */
@Repository
public final class PDActivityPerInvoice extends PersistenceDelegate<PersistentObject> implements IPDActivityPerInvoice {

    /**
     * Only the table and key names are set; unlike the other delegates in this package, no CREATE,
     * STORE, LOAD or REMOVE statements are assigned.
     */
    public PDActivityPerInvoice() {
        TABLENAME = "ACTIVITYPERINVOICE";
        TABLENAME_ID = "ACTIVITYPERINVOICE_ID";
    }


}
