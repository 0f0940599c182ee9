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
 * The special charges of the weighing categories of the customers (WCPCSPECIALCHARGE).
 *
 * @see obvatia.dal.billing.IPDWCPCSpecialCharge
 */
@Repository
public final class PDWCPCSpecialCharge extends PersistenceDelegate<PersistentObject> implements IPDWCPCSpecialCharge {

    public PDWCPCSpecialCharge() {
        TABLENAME = "WCPCSPECIALCHARGE";
        TABLENAME_ID = "WCPCSPECIALCHARGE_ID";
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


    /** The special charges of the weighing category of the customer. */
    public ArrayList loadSpecialChargesPerCsutomerWeghingCategory(Transaction trans, long customerID, long weighingCategoryID) throws ServerArchipelException {
        ArrayList charges = new ArrayList();
        PDSpecialCharge pd = new PDSpecialCharge();
        for (Long id : ids(trans, "select SPECIALCHARGE_ID from WCPCSPECIALCHARGE where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? order by SPECIALCHARGE_ID",
                customerID, weighingCategoryID)) {
            obvatia.bl.billing.SpecialCharge sc = new obvatia.bl.billing.SpecialCharge(id);
            pd.loadInfo(trans, sc);
            charges.add(sc);
        }
        return charges;
    }
}
