package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that reads client records from the database, e.g.
 * looking clients up by short code and fetching clients for batches,
 * departments and web reports.
 */
@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    /* Delegates to find the related objecst */
    private IPDFlag pdFlag;
    private IPDLTXSortingScheme pdLTXSortingScheme;

    /**
     * <dt>Purpose:
     * <dd>gets a client record for exact matching of short code.
     * <dt>Assumptions:
     * <dd>
     * <dt>Effects:
     * <dd>reads one or more records from the datdabase
     * @param trans is the DAO transaction
     * @param customerID is the id of the customer we are searching within
     * @param code is the short code
     * @return a DTOSelectClient for the scanned client
     */
    @Override
    public DTOSelectClient getClientForExactMatchingShortCode(Transaction trans, long customerID, String code) throws ServerArchipelException {
        if (code == null || code.length() == 0) {
            return null;
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
// Build a WHERE clause that will identify the client for a short code
        // taken at any hierarchical level down to the full short code.
        int i;
        StringBuffer condition = new StringBuffer();
        // The loop runs code.length() times, always at least once since code is non-empty, giving
        // one placeholder per prefix from the full code down to its first character. For "AB12"
        // that is four extra "or" terms, which together with the leading "= ?" makes the full code
        // appear twice in the bind list.
        i = code.length();
        do {
            condition.append(" or upper(c.shortcountcode) = ?");
        } while (--i > 0); // We test to 0 because we just did the full short code on the first cycle.
        String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name, c.flag_id, cr.laundryservicesparticipant" +
                "\n, DR.DEPARTMENTROOM_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \t" +
                ",NVL (DR.SORTORDER, DR.ROOMNUMBER ) ,c.shortcountcode" +
                " FROM client c, clientresident cr ,DEPARTMENT DEP, DEPARTMENTROOM DR" +
                " WHERE c.client_id = cr.client_id and c.customer_id = ?" +
                " and c.dateactive <= ? and c.dateinactive > ? and (upper(c.shortcountcode) = ? " + condition.toString() + ")\n" +
                "      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID " +
                "      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "ORDER BY length(c.shortcountcode) desc";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            // The bind order must follow the placeholder order in the SQL: customer, two dates,
            // the full code, then each prefix. Adding or moving a condition in the statement means
            // shifting these binds to match.
            stmt.setString(index++, code.toUpperCase());
            // Bind each leading part of the short code, longest first
            for (i = code.length(); i > 0; i--) {
                stmt.setString(index++, code.substring(0, i).toUpperCase());
            }
            rs = stmt.executeQuery();
            DTOSelectClient client = null;
            // Only the first row is read. Because rows are ordered by short code length
            // descending, that row is the client whose code is the longest prefix of the scanned
            // value.
            if (rs.next()) {
                index = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(index++));
                client.setClientNumber(rs.getLong(index++));
                client.setClientName(rs.getString(index++));
                // A null flag_id reads as 0, so wasNull is the only way to tell "no flag" apart,
                // and the flag is loaded and attached only when the column held a value.
                Flag flag = new Flag(rs.getLong(index++));
                if (!rs.wasNull()) {
                    pdFlag.loadInfo(trans, flag);
                    client.setFlag(flag);
                }
                client.setClientResidentServicesParticipant("Y".equalsIgnoreCase(rs.getString(index++)));
                // The department room id is read just to test it for null. Its value is not kept.
                rs.getLong(index++);
                if (!rs.wasNull()) {
                    client.setDepartmentNo(rs.getLong(index++));
                    client.setDepartmentDescription(rs.getString(index++));
                    client.setRoomNo(rs.getString(index++));
                } else {
                    // When the room id is null, the three department and room columns are skipped
                    // so that the index still lands on shortcountcode.
                    index++;
                    index++;
                    index++;
                }
                client.setShortCountCode(rs.getString(index++));
            }
// Close off the main resultset
            DbUtils.close(rs, stmt);
// Bail out now if there was no client matched
            if (client == null)
                return null;
            // The first location row, in row and position code order, supplies the row and
            // position codes. A client with no location row keeps the values left unset on the
            // DTO.
            stmt = con.prepareStatement("select lssl.rowcode, lssl.positioncode from ltxsortsessionlocation lssl, ltxsortsessionloccontents lsslc where lssl.ltxsortsessionlocation_id = lsslc.ltxsortsessionlocation_id and lsslc.client_id = ? order by lssl.rowcode, lssl.positioncode asc");
            stmt.setLong(1, client.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                client.setRowCode(rs.getString(1));
                client.setPositionCode(rs.getString(2));
            }
// We successfully found the client, so hand it back.
            return client;
        } catch (Exception e) {
            // Any failure, including one in the second query, is passed to the handler and the
            // caller gets null, the same result as when no client matches.
            ExceptionHandlerServer.handle(e);
// We get here if the lookup failed.
            return null;
        } finally {
            // This closes the second statement, or the first one if the failure happened before it
            // was closed. Closing rs and stmt again after the earlier close relies on
            // DbUtils.close tolerating already closed objects.
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * <dt>Purpose:
     * <dd>gets a list of client records which has the leading characters of
     * the short code.
     * <dt>Assumptions:
     * <dd>
     * <dt>Effects:
     * <dd>reads one or more records from the datdabase
     * @param trans is the DAO transaction
     * @param customerID is the customer to search within
     * @param code is the leading characters of the short code to find
     * @param showParticipantsOnly should only include the laundry services
     *                             participants?
     * @return an ArrayList of one or more DTOSelectClients for clients with
     * this short code
     */
    @Override
    public ArrayList getAllClientsForShortCode(Transaction trans, long customerID,
                                               String code, boolean showParticipantsOnly) throws ServerArchipelException {
        // Empty or null input returns null rather than an empty list, so callers have to handle
        // both results.
        if (code == null || code.length() == 0)
            return null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "SELECT c.client_id,\n" +
                "       c.shortcountcode,\n" +
                "       c.clientnumber,\n" +
                "       c.name,\n" +
                "       (select dd.departmentnumber\n" +
                "          from department dd\n" +
                "         where dd.department_id = dr.department_id),\n" +
                "       (select dd.description\n" +
                "          from department dd\n" +
                "         where dd.department_id = dr.department_id),\n" +
                "       dr.roomnumber\t\t\t\t,cr.laundryservicesparticipant " +
                "  FROM client c, clientresident cr, departmentroom dr\n" +
                " WHERE c.customer_id = ?\n" +
                "   and upper(c.shortcountcode) like ? \n" +
                "   and c.client_id = cr.client_id\n" +
                "   and c.dateactive <= ? and c.dateinactive > ?\n" +
                "   and cr.departmentroom_id = dr.departmentroom_id\n";
        // This condition is appended after the date and room joins, so it adds no placeholder and
        // the four binds below keep their positions.
        if (showParticipantsOnly) {
            sqlStatement += " and cr.laundryservicesparticipant = 'Y'";
        }
        ArrayList result = new ArrayList();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // The trailing "%" makes this a prefix match. Any "%" or "_" typed in the code also
            // works as a wildcard.
            stmt.setString(2, (code + "%").toUpperCase());
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            DTOSelectClient client = null;
            int idx;
            while (rs.next()) {
                idx = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(idx++));
                client.setShortCountCode(rs.getString(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setClientName(rs.getString(idx++));
                client.setDepartmentNo(rs.getLong(idx++));
                client.setDepartmentDescription(rs.getString(idx++));
                client.setRoomNo(rs.getString(idx++));
                // The comparison here is case sensitive "Y", while the exact match lookup uses
                // equalsIgnoreCase.
                client.setClientResidentServicesParticipant("Y".equals(rs.getString(idx++)));
                result.add(client);
            }
// We successfully read the clients, so hand them back.
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
// We get here if the lookup failed.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * <dt>Purpose:<dd>Get the client list for the specific departments and customerId
     * <dt>Assumptions:<dd>
     * <dt>Effects:<dd>reads one or more records from the database
     *
     * @param trans         is the DAO transaction
     * @param customerId    is the identifier for the customer
     * @param departmentIds are the identifiers for the departments
     * @return client List object collections
     */
    @Override
    public ArrayList<Client> getAllClientsForWebReporting(Transaction trans, long customerId, List<Long> departmentIds) throws ServerArchipelException {
        // This joins the ids into a comma separated list, for example [3, 7] becomes "3,7". A null
        // element throws on unboxing, and an empty list gives "".
        String departments = "";
        for (final Long l : departmentIds) {
            final long d = l;
            if (!"".equals(departments)) {
                departments += ",";
            }
            departments += String.valueOf(d);
        }
        return getAllClientsForWebReporting(trans, customerId, departments);

    }

    @Override
    public ArrayList<Client> getAllClientsForWebReporting(Transaction trans, long customerId, String departments) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clientList = new ArrayList<Client>();

        try {
            List<Long> departmentIds = new ArrayList<Long>();
            StringBuilder placeholders = new StringBuilder();
            // Blank parts are skipped, so "3,,7" binds two ids. A part that is not a number throws
            // NumberFormatException, which the catch below handles, and the caller then gets an
            // empty list.
            if (departments != null) {
                for (String part : departments.split(",")) {
                    String id = part.trim();
                    if (id.length() > 0) {
                        departmentIds.add(Long.valueOf(id));
                        if (placeholders.length() > 0) {
                            placeholders.append(",");
                        }
                        placeholders.append("?");
                    }
                }
            }
            String sqlStatement = " SELECT cl.client_id, cl.clientnumber, cl.name \n" +
                    " FROM client cl, clientresident cr \n" +
                    " WHERE cl.customer_id = ? \n" +
                    "       AND cl.client_id = cr.client_id \n" +
                    ((departments != null) ?
                            ("       AND cr.departmentroom_id IN ( \n"
                                    + "           SELECT dr.departmentroom_id \n"
                                    + "           FROM departmentroom dr, department d \n"
                                    + "           WHERE dr.department_id = d.department_id \n"
                                    + "                 AND d.customer_id = cl.customer_id \n"
                                    + "                 AND d.department_id IN (" + placeholders.toString() + ") ) \n")
                            : " ")
                    + " ORDER BY cl.clientnumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            for (Long departmentId : departmentIds) {
                stmt.setLong(idx++, departmentId);
            }
            Client client = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));
                clientList.add(client);

            }


        } catch (Exception e) {
            // Errors are handled here and whatever clients were already read are returned, so a
            // failure cannot be told apart from a shorter result.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return clientList;
    }


    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(Transaction trans, long batchID, long customerID) throws ServerArchipelException {
        // A client id of -1 means no single client is selected, so the batch id drives the query.
        return this.getClientsInBatchForSortDeviceScan(trans, batchID, customerID, -1L);
    }

    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(Transaction trans, long batchID, long customerID, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList clientList = new ArrayList();
        Date currentDate = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = "";
            // With both batch and client set to -1, only the active laundry participants of the
            // customer are listed. The first three columns repeat CLIENT_ID so that every row is
            // treated as a resident, and the delivery note column is null.
            if (batchID == -1 && clientID == -1)
// We are just loading the resident list.
                sqlStatement = " SELECT CLI.CLIENT_ID," +
                        " CLI.CLIENT_ID," +
                        " CLI.CLIENT_ID," +
                        " null, " +
                        " C.CUSTOMER_ID," +
                        " C.CUSTOMERNUMBER," +
                        " C.NAME, " +
                        " DECODE(CR.NUMBEROFLOCATIONS, " +
                        " 0 , 1, CR.NUMBEROFLOCATIONS )," +
                        " CLI.CLIENTNUMBER," +
                        " CLI.SEARCHNAME, " +
                        " -1, /*CPP.DISTRIBUTIONPOINT_ID,*/" +
                        " DEP.DEPARTMENT_ID," +
                        " DEP.DEPARTMENTNUMBER," +
                        " DEP.DESCRIPTION " +
                        " ,NVL (DR.SORTORDER, DR.ROOMNUMBER )" +
                        ", null " +
                        "\t,(SELECT SM.LTXSORTINGSCHEME_ID FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                        "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND C.CUSTOMER_ID=CRS.CUSTOMER_ID) " +
                        " , CR.LAUNDRYSERVICESPARTICIPANT " +
                        " FROM CLIENT CLI, CLIENTRESIDENT CR, CUSTOMER C, " +
                        "DEPARTMENT DEP, DEPARTMENTROOM DR, CURRENCY CRR " +
                        "WHERE C.CUSTOMER_ID = ? AND  " +
                        "\t\t CLI.DATEACTIVE <= ?" +
                        "        AND CLI.DATEINACTIVE > ?" +
                        "       AND CLI.CLIENT_ID = CR.CLIENT_ID" +
                        "       AND CLI.CUSTOMER_ID = C.CUSTOMER_ID" +
                        "       AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID" +
                        "       AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
                        "       AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                        "      AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                        "\t\t\t AND CR.LAUNDRYSERVICESPARTICIPANT='Y'";
            else
// There is some delivery History to be looked up, so we use outer joins
// ...to pick them up.
                sqlStatement = " SELECT   CR.CLIENT_ID," +
                        " CPP.CLIENT_ID, " +
                        " CLI.CLIENT_ID, " +
                        "CDN.CLIENTDELIVERYNOTE_ID, " +
                        " CUST.CUSTOMER_ID, " +
                        "CUST.CUSTOMERNUMBER, " +
                        "CUST.NAME, " +
                        " DECODE(CR.NUMBEROFLOCATIONS, " +
                        " 0 , 1, CR.NUMBEROFLOCATIONS )," +

                        "        CLI.CLIENTNUMBER," +
                        "        CLI.SEARCHNAME," +
                        "        CPP.DISTRIBUTIONPOINT_ID," +
                        "        NVL(DEP1.DEPARTMENT_ID,DEP.DEPARTMENT_ID)," +
                        "        NVL(DEP1.DEPARTMENTNUMBER, DEP.DEPARTMENTNUMBER)" +
                        "       , NVL(DEP1.DESCRIPTION, DEP.DESCRIPTION) " +

                        " \t\t, NVL (DR.SORTORDER, DR.ROOMNUMBER ) " +
                        "\t\t\t, DELP.CODE" +
                        "\t\t\t, (SELECT SM.LTXSORTINGSCHEME_ID FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                        "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND CUST.CUSTOMER_ID=CRS.CUSTOMER_ID)" +
                        "       " +
                        ", CR.LAUNDRYSERVICESPARTICIPANT " +
                        " FROM CLIENTDELIVERYNOTE CDN, " +
                        "CLIENT CLI " +
                        "  LEFT OUTER JOIN(CLIENTRESIDENT CR " +
                        "  LEFT OUTER JOIN(DEPARTMENTROOM DR " +
                        "  LEFT OUTER JOIN DEPARTMENT DEP1 ON DR.DEPARTMENT_ID = DEP1.DEPARTMENT_ID) ON CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) ON CLI.CLIENT_ID = CR.CLIENT_ID " +
                        "  LEFT OUTER JOIN(CLIENTPRIVATEPERSON CPP " +
                        "  LEFT OUTER JOIN(DISTRIBUTIONPOINT DIP " +
                        "  LEFT OUTER JOIN DEPARTMENT DEP ON DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID) ON CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID) ON CLI.CLIENT_ID = CPP.CLIENT_ID " +
                        " LEFT OUTER JOIN DELIVERYPOINT DELP ON CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " +
                        " ,CUSTOMER CUST " +
                        " WHERE CLI.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        " AND CDN.CLIENT_LINK_ID=CLI.CLIENT_ID " +
                        (clientID > -1 ? " AND CLI.CLIENT_ID = ? " : " AND CDN.BATCH_ID= ?  ") +

                        " ORDER BY CR.LAUNDRYSERVICESPARTICIPANT DESC, CR.CLIENT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            if (batchID == -1 && clientID == -1) {
                stmt.setLong(1, customerID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
            } else
                stmt.setLong(1, (clientID > -1 ? clientID : batchID));

            rs = stmt.executeQuery();
            Client client;
            int idx;
            boolean isResident;
            long dpID;
            long departmentNumber;
            long departID;
            long depID;
            int numberOfLocations;
            long sortingShemeID;
            while (rs.next()) {
                idx = 1;
                isResident = false;
                departmentNumber = 0;
                // a resident row has a CLIENTRESIDENT id in the first column
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    isResident = true;
                }
                // The CPP.CLIENT_ID column is skipped, since residency alone decides the type.
                idx++;
                client = null;
                if (!isResident) {
                    client = new ClientPrivatePerson(rs.getLong(idx++));
                } else {
                    client = new ClientResident(rs.getLong(idx++));
                }


                long cdnID = rs.getLong(idx++);
                client.setClientDeliveryNoteID((!rs.wasNull() ? cdnID : -1L));

                client.setCustomer(new Customer(rs.getLong(idx++)));
                client.getCustomer().setNumber(rs.getLong(idx++));
                client.getCustomer().setName(rs.getString(idx++));
                numberOfLocations = rs.getInt(idx++);
                if (isResident)
                    ((ClientResident) client).setNumberOfLocations(numberOfLocations);

                client.setClientNumber(rs.getLong(idx++));
                client.setSearchName(rs.getString(idx++));

                // for distributionPoint
                dpID = rs.getLong(idx++);
                // A null distribution point becomes -1. Only private persons use the value, and in
                // that case they get a DistributionPoint(-1) rather than none.
                dpID = (rs.wasNull() ? -1L : dpID);
                if (isResident) {
                    ClientResident cr = (ClientResident) client;
                    cr = (ClientResident) client;
                    departID = rs.getLong(idx++);
                    // When the department id is null its number and description columns are not
                    // read or skipped, so later columns would be read at the wrong index. The
                    // ordering here relies on a department always being present.
                    if (!rs.wasNull()) {
                        cr.setDepartmentRoom(new DepartmentRoom(-1L));
                        cr.getDepartmentRoom().setDepartment(new Department(departID));
                        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(idx++));
                        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cr.getDepartmentRoom().getDepartment().getNumber();
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    cpp.setDistributionPoint(new DistributionPoint(dpID));
                    depID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cpp.getDistributionPoint().setDepartment(new Department(depID));
                        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cpp.getDistributionPoint().getDepartment().getNumber();
                    }
                }

                // Residents call getDepartmentRoom() here, and that room is only set when a
                // department was found above.
                if (isResident) {
                    ((ClientResident) client).getDepartmentRoom().setSortOrder(rs.getString(idx++));
                    // delivery point code, not used for residents
                    idx++;
                } else {
                    // Private persons skip the sort order column and read the delivery point code
                    // instead. The columns keep the same positions for both types.
                    idx++;
                    ((ClientPrivatePerson) client).setDeliveryPoint(new DeliveryPoint(-1L));
                    ((ClientPrivatePerson) client).getDeliveryPoint().setCode(rs.getString(idx++));
                }

                // The legacy sort string is built only when the customer's residential settings
                // name a sorting scheme. For each type the field the other type lacks is passed as
                // an empty string.
                sortingShemeID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    client.setLegacyCode(pdLTXSortingScheme.makeSortSTring(trans, client.getCustomer().getNumber(), departmentNumber,
                            (isResident ? ((ClientResident) client).getDepartmentRoom().getSortOrder() : "")
                            , client.getClientNumber(),
                            client.getSearchName(), (isResident ? "" : ((ClientPrivatePerson) client).getDeliveryPoint().getCode()), sortingShemeID));
                }
                // This reads a null participant value as an error on a resident row.
                if (isResident)
                    ((ClientResident) client).setLaundryServicesParticipant(rs.getString(idx++).equals("Y"));
                else
                    idx++;
                clientList.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }


}
