package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.plant.Division;
import obvatia.bl.product.Color;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access for business units: loading them, querying them by plant, colour,
 * customer or user group, and saving and updating their SFTP and scrutiny settings.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    /**
     * Three placeholders, bound in column order: business unit id, deliveries per week, minimum
     * nominal.
     */
    private final static String INSERT_SCRUTINYMINNOMINAL
            = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values (" + PersistenceDelegate.getParams(3) + ") ";
    /**
     * The where clause keys a row on business unit and deliveries per week, so an update cannot
     * move a row to a different deliveries-per-week value: parameters 4 and 5 are bound from the
     * same object as parameters 1 and 2, which leaves the set clause rewriting the key with its
     * own values.
     */
    private final static String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set "
            + "BUSINESSUNIT_ID = ?, DELIVERIESPERWEEK = ?, MINIMUMNOMINAL = ? "
            + "where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";

    @Override
    public boolean changePasswordForSFTPAccount(Transaction trans,
            long bu_id,
            String password,
            String oldPassword, Timestamp currentTimestamp)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            if (oldPassword != null) {
                sqlStatement = "update businessunit \n"
                        + "   set oldpassword = ?, sftppassword = ?, passwordtimestamp = ?, systemuser_id = ?, timestamp = ? "
                        + "where businessunit_id = ? ";
            } else {
                sqlStatement = "update businessunit \n"
                        + "   set sftppassword = ?, systemuser_id = ?, timestamp = ? "
                        + "where businessunit_id = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            // set each statement parameter, using one-based integer indexes
            int index = 1;

            // Parameter order must follow the chosen SQL text. With an old password the slots are
            // oldpassword, sftppassword, passwordtimestamp, systemuser_id, timestamp,
            // businessunit_id (six). Without one, passwordtimestamp is skipped and there are four,
            // so the timestamp below is bound only in the first case.
            if (oldPassword != null) {
                stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
            }
            stmt.setString(index++, ABSCripto.encryptPassword(password));
            if (oldPassword != null) {
                // The caller's currentTimestamp goes into passwordtimestamp, while the row's own
                // timestamp column gets the server clock two lines below. The two values can
                // differ.
                stmt.setTimestamp(index++, currentTimestamp);
            }
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, bu_id);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return true;
    }

    /**
     * Returns the process business unit of the first matching customer activity for the
     * distribution point, fully loaded, or null when no row matches or an error occurs. The query
     * has no ordering, so with several activities which one comes first is not fixed.
     */
    public BusinessUnit getBusinessUnitOfDistrPoint(Transaction trans,
            long distrPointID)
            throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "  select ca.processbusinessunit_id "
                    + " from distributionpoint_link dpLink, "
                    + " distributionpoint dp, department d, customer c, "
                    + "   customeractivities ca, businessunit bu  "
                    + "where dpLink.Distributionpoint_Id = dp.distributionpoint_id and\n"
                    + "            dp.department_id = d.department_id and\n"
                    + "            d.customer_id = c.customer_id \n"
                    + "           and  dpLink.distributionpoint_id = ? "
                    + " and c.customer_id = ca.customer_id "
                    + "  and ca.processbusinessunit_id = bu.businessunit_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distrPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                // A null processbusinessunit_id reads as 0 from getLong; wasNull keeps it from
                // being loaded as business unit 0.
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    load(trans, businessUnit);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return businessUnit;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnit;
    }

    /**
     * Returns the plant's business units that have all five SFTP and zip fields non-null, each
     * fully loaded. Returns null, not an empty list, when the plant has no business units. On
     * error it returns the list built so far.
     */
    public ArrayList getBUWithSFTPSettingsFilled(Transaction trans,
            long plant_id)
            throws ServerArchipelException {
        ArrayList arr = new ArrayList();
        BusinessUnit businessUnit = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            ArrayList allBuPerPlant = getAllBusinessUnitsOfPlant(trans, plant_id);
            if (allBuPerPlant == null || allBuPerPlant.size() == 0) {
                return null;
            }

            String sqlStatement = " select bu.businessunit_id from Businessunit bu\n"
                    + "where bu.sftpprimaryaddress is not null\n"
                    + "  and bu.sftpsecundaryaddress is not null\n"
                    + "  and bu.sftpusername is not null\n"
                    + "  and bu.sftppassword is not null\n"
                    + "  and bu.zippassword is not null\n"
                    + "  and bu.businessunit_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // One statement is reused for every unit. Each executeQuery replaces rs, and only the
            // last result set is closed in finally.
            for (Iterator itVar = allBuPerPlant.iterator(); itVar.hasNext();) {
                long id;
                stmt.setLong(1, ((BusinessUnit) itVar.next()).getID());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    id = rs.getLong(1);
                    if (!rs.wasNull()) {
                        businessUnit = new BusinessUnit(id);
                        load(trans, businessUnit);
                        arr.add(businessUnit);
                        // The id is the primary key, so at most one row is expected; break stops
                        // after the first non-null id.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return arr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arr;
    }

    /**
     * Loads only the merchant id. Every other field of the returned unit stays at its default.
     * Returns null when no row exists or on error.
     */
    @Override
    public BusinessUnit loadBUforCreditCard(Transaction trans, long bu_ID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = " select "
                    + "bu.merchantid "
                    + "from businessunit bu where bu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bu_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(bu_ID);
                bu.setMerchantId(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);

        }
        return bu;
    }

    /**
     * Lists every business unit sharing at least one activity with buID, including buID itself
     * when it has activities. Only id, code and description are filled in. Errors yield whatever
     * was collected before the failure.
     */
    public ArrayList getAllBUDefinedForActivity(Transaction trans,
            long buID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            String sqlStatement = "select distinct(bu.businessunit_id), bu.code, bu.description\n"
                    + "from businessunitactivities ba, businessunit bu\n"
                    + "where ba.activity_id in (select a.activity_id from businessunitactivities a where a.businessunit_id = ?)\n"
                    + "and bu.businessunit_id = ba.businessunit_id\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    /**
     * Despite the name, the query does not filter by the current user; it returns every unit that
     * manages at least one stockroom.
     */
    public ArrayList getAllBUsManagingStockForSysUser(Transaction trans)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            String sqlStatement = "SELECT DISTINCT BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION "
                    + "  FROM BUSINESSUNIT BU, STOCKROOM S "
                    + "  WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dataArray;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    /**
     * Ordering by code makes "first" the unit of the route's plant with the lowest code. Returns
     * null if the route control is unknown.
     */
    @Override
    public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(Transaction trans, long rcID)
            throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select bu.businessunit_id \n"
                    + "   from plant pl, businessunit bu, route r, routecontrol rc \n"
                    + "  where pl.plant_id = bu.plant_id \n"
                    + "    and r.plant_id = pl.plant_id \n"
                    + "    and rc.route_id = r.route_id \n"
                    + "    and rc.routecontrol_id = ? \n"
                    + "  order by bu.code";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    load(trans, businessUnit);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return businessUnit;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnit;

    }

    @Override
    public BusinessUnit loadMinimalInfo(Transaction trans, long bu_ID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = " select "
                    + "bu.division_id, bu.code"
                    + " from businessunit bu where bu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bu_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(bu_ID);
                // The division holds only its id here. A null division_id reads as 0 and becomes
                // Division(0).
                bu.setDivision(new Division(rs.getLong(1)));
                bu.setCode(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);

        }
        return bu;
    }

    @Override
    public BusinessUnit loadMinimalInfoWithDescription(Transaction trans, long bu_ID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = " select "
                    + "bu.division_id, bu.code, bu.description"
                    + " from businessunit bu where bu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bu_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(bu_ID);
                bu.setDivision(new Division(rs.getLong(1)));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }

    /**
     * Takes a raw connection rather than a transaction, so the caller owns its lifecycle. Returns
     * null when preparing or executing fails before the list exists.
     */
    @Override
    public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select bupc.color_id,\n"
                    + "       bupc.businessunit_id,\n"
                    + "       bupc.systemuser_id,\n"
                    + "       bupc.timestamp,\n"
                    + "       bu.code,\n"
                    + "       bu.description\n"
                    + "  from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu\n"
                    + " where bupc.businessunit_id = bu.businessunit_id\n"
                    + " and bupc.color_id = ?";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, colorID);
            rs = stmt.executeQuery();
            // getFetchSize is a driver hint (possibly 0), used only as the initial capacity; the
            // list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {

                BusinessUnitsPerColor businessUnitPerColor = new BusinessUnitsPerColor();
                businessUnitPerColor.setColor(new Color(rs.getLong(1)));
                // The row's business unit id is stored as this object's own id, alongside the
                // colour.
                businessUnitPerColor.setID(rs.getLong(2));
                businessUnitPerColor.setSystemUserID(rs.getLong(3));
                businessUnitPerColor.setTimestamp(rs.getTimestamp(4));
                businessUnitPerColor.setCode(rs.getString(5));
                businessUnitPerColor.setDescription(rs.getString(6));

                al.add(businessUnitPerColor);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the deliveries-per-week/minimum-nominal pairs for one unit. Returns null if the
     * query fails before the list is created.
     */
    public ArrayList getAllScrutinyMinNominal(Transaction trans, long BUID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "SELECT SCM.DELIVERIESPERWEEK, SCM.MINIMUMNOMINAL "
                    + "FROM SCRUTINYMINNOMINAL SCM "
                    + "WHERE SCM.BUSINESSUNIT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, BUID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {

                ScrutinyMinNominal scm = new ScrutinyMinNominal();
                scm.setBUID(BUID);
                scm.setDelPerWeek(rs.getInt(1));
                scm.setMinNominal(rs.getInt(2));

                al.add(scm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Any failure to reach the application server or query its modules counts as the module being
     * absent.
     */
    private boolean hasSCRUTINY() {
        boolean hasSCRUTINY = false;
        try {
            hasSCRUTINY = (AppServer.getInstance()).hasModule("SCRUTINY");
        } catch (Exception ex) {
            hasSCRUTINY = false;
        }
        return hasSCRUTINY;
    }

    /**
     * On insert each entry is stamped with the unit's id first, because a newly created unit only
     * gets its id after its own insert. On update the entries keep the id they already carry. Null
     * or empty lists do nothing.
     */
    private void createScrutinyNominalBU(Transaction trans, PersistentObject po, boolean insert)
            throws ServerArchipelException {
        BusinessUnit bu = (BusinessUnit) po;
        if (bu.getBusinessUnitScrutiny() != null && bu.getBusinessUnitScrutiny().size() > 0) {
            for (Iterator it = bu.getBusinessUnitScrutiny().iterator(); it.hasNext();) {
                ScrutinyMinNominal scm = (ScrutinyMinNominal) it.next();
                if (insert) {
                    scm.setBUID(bu.getID());
                }
                insertORUpdateScrutinyNominalBU(trans, scm, insert);
            }
        }
    }

    private void insertORUpdateScrutinyNominalBU(Transaction trans, PersistentObject po, boolean insert)
            throws ServerArchipelException {

        ScrutinyMinNominal scm = (ScrutinyMinNominal) po;
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = trans.getConnection();
            // The statement is chosen by the flag, and the bindings below must match: three
            // parameters for insert, five for update.
            stmt = conn.prepareStatement(insert ? INSERT_SCRUTINYMINNOMINAL : UPDATE_SCRUTINYMINNOMINAL);

            stmt.setLong(1, scm.getBUID());
            stmt.setInt(2, scm.getDelPerWeek());
            stmt.setInt(3, scm.getMinNominal());

            if (!insert) {
                stmt.setLong(4, scm.getBUID());
                // DeliveriesPerWeek is an int bound with setLong here, widening it to match the
                // where-clause placeholder.
                stmt.setLong(5, scm.getDelPerWeek());
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when the current system user's group is linked to at least one business unit. If either
     * id is positive, that unit must also be processBU or internalBU.
     */
    @Override
    public boolean checkBUForUserGroup(Transaction trans, long processBU, long internalBU)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;
        try {
            long sysUserID = trans.getSysUserID();
            Connection con = trans.getConnection();
            String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION "
                    + "from BUSINESSUNIT B,BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S "
                    + " where S.SYSTEMUSER_ID = ? "
                    + " and S.USERGROUP_ID = BB.USERGROUP_ID "
                    + " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
            // With only one id positive, the other (0 or negative) is still bound into IN (?, ?);
            // it simply matches nothing, assuming ids are positive.
            if (processBU > 0 || internalBU > 0) {
                sqlStatement += " AND B.BUSINESSUNIT_ID IN ( ?, ? ) ";
            }
            // The filter appends ahead of the order by clause, so the IN condition stays inside
            // the where clause.
            sqlStatement += "order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sysUserID);
            if (processBU > 0 || internalBU > 0) {
                stmt.setLong(2, processBU);
                stmt.setLong(3, internalBU);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = true;
            }
        } catch (Exception e) {
            // Error reporting here depends on getSession() and its user profile being available.
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
            }
        }
        return ret;
    }

    /**
     * Stores the given old password, encrypted, as the current SFTP password. The oldpassword and
     * timestamp columns are left unchanged. Returns false on any error.
     */
    public boolean updateSFTPPasswordWithOldPassword(Transaction trans,
            long businessUnitID,
            String oldPassword) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update businessunit \n"
                    + "   set sftppassword = ?  "
                    + "where businessunit_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // set each statement parameter, using one-based integer indexes
            int index = 1;

            stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
            stmt.setLong(index++, businessUnitID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return true;
    }

    /**
     * Distinct process business units from the customer's activities, with id, code and
     * description only. Errors leave a partial or empty list.
     */
    public ArrayList getBUsFromCustomerActivities(Transaction trans, long customerID)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            Connection con = trans.getConnection();
            String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n"
                    + "  from customeractivities ca, businessunit bu\n"
                    + " where ca.processbusinessunit_id = bu.businessunit_id\n"
                    + "   and ca.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
            }
        }
        return dataArray;
    }
}
