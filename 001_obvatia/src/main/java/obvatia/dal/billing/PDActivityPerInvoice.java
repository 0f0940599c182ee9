package obvatia.dal.billing;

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

    public PDActivityPerInvoice() {
        TABLENAME = "ACTIVITYPERINVOICE";
        TABLENAME_ID = "ACTIVITYPERINVOICE_ID";
    }

    private java.util.ArrayList<Long> ids(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ids;
    }

    private int execute(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }

}
