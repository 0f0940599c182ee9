package obvatia.dal.garment;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data-access class for wearer employment records.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

    @Override
    public void removeWearerEmploymentFlag(Transaction trans, long weID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Clears the flag on exactly one employment row; an unknown id updates nothing and
            // raises no error.
            String sql = ("update weareremployment we \n"+
                          "set we.flag_id = null\n"+
                          "where we.weareremployment_id = ? ");
            stmt = conn.prepareStatement(sql);

            stmt.setLong(1, weID);
            stmt.executeUpdate();

        } catch (Exception e){
            // Every failure, SQL or otherwise, is passed to the shared handler rather than thrown
            // directly.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the statement is closed here; the connection belongs to the caller's
            // Transaction and stays open for its later work.
            DbUtils.close(stmt);
        }
    }

}
