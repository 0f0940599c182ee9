package obvatia.dal.pwb;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {


    @Override
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(Transaction trans, long ltxSortingStationID, long customerID, long workStationID)
            throws ServerArchipelException {
        DTOSortBatchQuantities dtoSortBatchQuantities = new DTOSortBatchQuantities();

        String sqlString = " SELECT COUNT(1) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSTL.ACTIVE='Y' ";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("LSTL.LTXSORTINGSTATION_ID", 1, Long.valueOf(ltxSortingStationID), 9);

        // A null count becomes 0 locations.
        long qtyLocations = ABSUtil.toLong(selectOneColumnGeneric(trans, sqlString, sc), 0L);
        sqlString = " SELECT count(0) FROM LTXSORTINGSTATION T, WORKSTATION W, LTXSORTSESSION LSS, LTXSORTSESSIONLOCATION LSSL" +
                " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID" +
                " AND LSS.LTXSORTINGSTATION_ID = T.LTXSORTINGSTATION_ID" +
                " AND LSSL.LTXSORTSESSION_ID =  lss.ltxsortsession_id" +
                " AND W.WORKSTATION_ID =  " + workStationID;

        // Here a missing value becomes -1, which makes qtyAvailable one greater than qtyLocations.
        long qtyUsed = ABSUtil.toLong(selectOneColumnGeneric(trans, sqlString), -1L);

        long qtyNeeded = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try {

            // SORTTYPE 0 needs at least one location per participating client, even when
            // NUMBEROFLOCATIONS is 0 or lower. SORTTYPE 1 counts one per client whose CLIENT_ID is
            // not 0. Any other sort type gives null, which getLong reads as 0.
            String sqlStatement =
                    "SELECT DECODE( SM.SORTTYPE, 0, SUM ( GREATEST(1, CR.NUMBEROFLOCATIONS) ), 1, SUM( DECODE( CL.CLIENT_ID, 0, 0, CL.CLIENT_ID, 1 )  ) ) "
                            + " FROM CUSTOMER C, CLIENT CL, CLIENTRESIDENT CR, LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS "
                            + " WHERE C.CUSTOMER_ID=CL.CUSTOMER_ID "
                            + " AND CL.CLIENT_ID=CR.CLIENT_ID "
                            + " AND CR.LAUNDRYSERVICESPARTICIPANT='Y' "
                            + " AND CRS.CUSTOMER_ID=C.CUSTOMER_ID "
                            + " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID "
                            + " AND CL.DATEACTIVE <= ? "
                            + " AND CL.DATEINACTIVE > ? "
                            + " AND C.CUSTOMER_ID = ? "
                            + " GROUP BY SM.SORTTYPE ";

            stmt = con.prepareStatement(sqlStatement);
            // The same date fills both bounds, so the client must be active today: started on or
            // before it and ended after it.
            stmt.setDate(1, currentDate);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            // Grouping by SORTTYPE means one row per sorting method. Only the first row is read,
            // and with no rows qtyNeeded stays 0.
            if (rs.next()) {
                qtyNeeded = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the third query fails, the whole result is null, even though the first two counts
            // were already read.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        dtoSortBatchQuantities.setQtyLocations(qtyLocations);
        dtoSortBatchQuantities.setQtyUsed(qtyUsed);
        // This can go negative when more session locations are in use than active locations exist,
        // for example 10 - 12 = -2.
        dtoSortBatchQuantities.setQtyAvailable(qtyLocations - qtyUsed);
        dtoSortBatchQuantities.setQtyNeeded(qtyNeeded);
        return dtoSortBatchQuantities;
    }

    @Override
    public ArrayList getCollectionResidents(Transaction trans, SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return getCollectionResidents(trans, sc, onlyActive, null);
    }

    @Override
    public ArrayList getCollectionPrivatePersons(Transaction trans, SelectionCriteria sc, boolean onlyActive)
            throws ServerArchipelException {
        return getCollectionPrivatePersons(trans, sc, onlyActive, null);
    }


    /**
     * @param trans
     * @param clientID
     * @return 0 if clientID not found, 1 if client is resident, 2 if client is private person
     * @throws ServerArchipelException
     */
    @Override
    public int isClientResidentOrPrivatePerson(Transaction trans, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sqlStatement = new StringBuffer("select c.client_id, cr.client_id, cpp.client_id\n" +
                    "  from CLIENT C\n" +
                    "  left outer join CLIENTRESIDENT CR\n" +
                    "    on C.CLIENT_ID = CR.CLIENT_ID\n" +
                    "  left outer join CLIENTPRIVATEPERSON CPP\n" +
                    "    on C.CLIENT_ID = CPP.CLIENT_ID\n" +
                    " where C.CLIENT_ID = ?");

            stmt = con.prepareStatement(sqlStatement.toString());
            stmt.setLong(1, clientID);

            rs = stmt.executeQuery();

            long foundID = 0;
            if (!rs.next())
                return 0; // we didn't find client
            else {
                // Outer joins leave CR or CPP columns null when there is no matching row, so
                // wasNull decides the type. Resident is checked first and wins if the client is in
                // both tables.
                foundID = rs.getLong(2);
                if (!rs.wasNull()) {
                    return 1; // this is resident
                }
                foundID = rs.getLong(3);
                if (!rs.wasNull()) {
                    return 2; // this is private person
                }
                // The client exists but is neither a resident nor a private person.
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Date getLastClientRentdate(Transaction trans, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        CallableStatement stmt1 = null;
        Date lastClientRentdate = null;
        try {
            String sqlLastClientRentdate = "{? = call getLastClientRentdate(?)} ";

            stmt1 = con.prepareCall(sqlLastClientRentdate);

            stmt1.registerOutParameter(1, Types.DATE);

            stmt1.setLong(2, clientID);

            stmt1.execute();
            // A null function result stays null, and null is also returned when the call fails.
            lastClientRentdate = stmt1.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return lastClientRentdate;
    }

    @Override
    public ClientResident getClientByName(Transaction trans, long customerId, String name) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ClientResident client = null;
        try {
            String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name, dr.departmentroom_id, dr.roomnumber \n" +
                    "FROM client c, clientresident cr, departmentroom dr \n" +
                    "WHERE c.customer_id = ? \n" +
                    "      AND c.client_id = cr.client_id \n" +
                    "      AND cr.departmentroom_id = dr.departmentroom_id \n" +
                    "      AND LOWER(c.name) LIKE LOWER(?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setString(idx++, name);

            rs = stmt.executeQuery();

            // Only the first match is returned. The name goes into LIKE as given, so wildcards in
            // it match several clients, and which row comes first is not fixed.
            if (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));
                client.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
                client.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return client;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return client;
    }

    @Override
    public long getClientDepartmentID(Transaction trans, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryPoint dp = null;
        try {
            String sqlStatement = "select dip.department_id \n" +
                    "  from clientprivateperson cp, distributionpoint dip \n" +
                    " where cp.client_id = ? " +
                    "   and cp.distributionpoint_id = dip.distributionpoint_id \n" +
                    "union \n" +
                    "select dr.department_id \n" +
                    "  from clientresident cr, departmentroom dr \n" +
                    " where cr.client_id = ? " +
                    "   and cr.departmentroom_id = dr.departmentroom_id \n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, clientID);
            rs = stmt.executeQuery();
            // UNION can return two different departments if the client is both a private person
            // and a resident. Only the first row is used.
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
        // -1 means no department was found for the client, and it is also returned after an error.
        return -1;
    }

    /**
     * Checks whether the given client delivery notes all belong to clients of one department,
     * covering both residents and private persons.
     */
    @Override
    public boolean clientsHaveSameDepartment(Transaction trans, ArrayList<Long> cdnIDs) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryPoint dp = null;
        try {
            StringBuilder sqlStatement = new StringBuilder("SELECT SUM(cnt)\n" +
                    "  FROM (" +
                    "SELECT COUNT(DISTINCT(de.department_id)) cnt\n" +
                    "          FROM clientresident     cr,\n" +
                    "               departmentroom     de,\n" +
                    "               distributionpoint  dp,\n" +
                    "               clientdeliverynote cdn\n" +
                    "         WHERE cr.departmentroom_id = de.departmentroom_id\n" +
                    "           AND de.distributionpoint_id = dp.distributionpoint_id\n" +
                    "           AND cdn.client_link_id = cr.client_id\n" +
                    "           AND cdn.clientdeliverynote_id IN (");

            for (int i=0; i<cdnIDs.size(); i++)
                sqlStatement.append("?,");
            // The trailing -1 closes the list after the last "?,", so an empty cdnIDs still yields
            // valid SQL, "IN (-1)".
            sqlStatement.append("-1) ");


            // UNION drops duplicate rows, so if both branches report the same count, the outer SUM
            // sees it only once.
            sqlStatement.append("UNION\n" +
                    "\n" +
                    "        SELECT COUNT(DISTINCT(dp.department_id)) cnt\n" +
                    "          FROM clientprivateperson cp,\n" +
                    "               distributionpoint   dp,\n" +
                    "               clientdeliverynote  cdn\n" +
                    "         WHERE cp.distributionpoint_id = dp.distributionpoint_id\n" +
                    "           AND cdn.client_link_id = cp.client_id\n" +
                    "           AND cdn.clientdeliverynote_id IN (");
            for (int i=0; i<cdnIDs.size(); i++)
                sqlStatement.append("?,");
            sqlStatement.append("-1)) ");

            stmt = con.prepareStatement(sqlStatement.toString());
            Iterator<Long> it = cdnIDs.iterator();
            int idx = 1;
            while (it.hasNext()) {
                long id = it.next();
                stmt.setLong(idx, id);
                // Each ID fills two slots: position idx in the resident subquery and idx+size in
                // the private-person subquery. With 3 IDs, the first ID goes to slots 1 and 4, and
                // the third to slots 3 and 6.
                stmt.setLong(idx+cdnIDs.size(), id);
                idx++;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                // The sum of distinct department counts from both branches must be exactly 1. Zero
                // (no matching notes) or 2 and more gives false.
                return rs.getLong(1) == 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Any failure while asking the application server counts as having no flex fields module.
     */
    private boolean hasFlexFields(){
        boolean hasFlexFields = false;
        try {
            hasFlexFields = AppServer.getInstance()
                    .hasModule("FLEXFIELDS");
        } catch (Exception ex ){
            hasFlexFields = false;
        }

        return hasFlexFields;

    }

    @Override
    public Client getPoolClient(Transaction trans, CustomerResidentialSettings crs, Client client) throws ServerArchipelException {
        ArrayList<Client> allClients = new ArrayList<>();
        Client poolClient = null;
        // Pool lookup mode 2 first searches active residents of the same customer with type 2 and
        // no room (departmentroom_id -1), excluding the client itself.
        if (crs.getAllowPoolClients() == 2) {
            try {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer", 1, Long.valueOf(client.getCustomer().getID()), 9);
                sc.addCondition("clientType", 1, Integer.valueOf(2), 9);
                sc.addCondition("client_ID", 2, Long.valueOf(client.getID()), 9);
                sc.addCondition("departmentroom_id", 1, Integer.valueOf(-1), 9);
                allClients = getCollectionResidents(trans, sc, true);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // This fallback runs when mode 2 found nothing, or when it wasn't selected at all. It
        // takes any type 3 client of the customer.
        if (allClients.isEmpty()) {
            try {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer", 1, Long.valueOf(client.getCustomer().getID()), 9);
                sc.addCondition("clientType", 1, Integer.valueOf(3), 9);
                allClients = getCollectionForCombo(trans, sc);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (!allClients.isEmpty()) {
            // Only the first match is used, and null means no pool client exists.
            poolClient = allClients.get(0);
        }
        return poolClient;
    }

    @Override
    public ArrayList<Client> getAllClientsForCustomer(Transaction trans, long cust_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clients = new ArrayList<Client>();
        try {
            String sql = "SELECT c.client_id, c.clientnumber, c.name FROM client c WHERE c.customer_id = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, cust_id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                Client c = new Client(rs.getLong(idx++));
                // The client number is read as an int here, while getClientByName reads it as a
                // long.
                c.setClientNumber(rs.getInt(idx++));
                c.setName(rs.getString(idx++));
                clients.add(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return clients;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clients;
    }
}
