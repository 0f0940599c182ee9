package obvatia.dal.customer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Handles customer persistence: database lookups for customer lists, customer details, quality grades, and
 * customer-related settings.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(
            Transaction trans, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> al = null;

        try {
            Connection con = trans.getConnection();
            // Inside the second EXISTS the alias D means DEPARTMENT. The D.CODE filters appended
            // below sit outside it and so refer to DEPOT.
            String sqlStatement = new StringBuilder("select c.customer_id, ").append(getTableFields(true))
                    .append("FROM ROUTECONTROL RC, ROUTE R LEFT OUTER JOIN DEPOT D ON D.DEPOT_ID = R.DEPOT_ID, STOP S, CUSTOMER C, CUSTOMER MA ")
                    .append(" WHERE RC.ROUTE_ID = R.ROUTE_ID ")
                    .append("   AND R.DRIVINGDAY_ID = ? ")
                    .append("   AND MA.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("   AND RC.DRIVINGDATE = ? ")
                    .append("   AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID ")
                    .append("   AND S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ")
                    .append("   AND EXISTS (SELECT 1 ")
                    .append("          FROM CUSTOMERACTIVITIES\n")
                    .append("         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ")
                    .append("   AND C.ACTIVE = 'Y' ")
                    .append("   AND EXISTS (SELECT 1 ")
                    .append("          FROM DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D ")
                    .append("         WHERE DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID ")
                    .append("           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ")
                    .append("           AND D.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("           AND DV.DELIVERYDATE <= ?  AND DV.PROCESSED = ?) ")
                    .append("   AND S.STATUS NOT IN (?, ?) ")
                    .append("   AND NVL (S.ROUTESTOP_ID, 0) = 0 ")
                    .toString();

            // Equal min and max depot codes select one depot, limited to a route-number range.
            // Different codes select a depot-code range, and the route numbers are ignored. With
            // no depot code, a route number other than -1 limits to routes without a depot.
            // Otherwise no extra filter is added.
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    sqlStatement += " and D.CODE = ? and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
                } else {
                    sqlStatement += " and D.CODE >= ? and D.CODE <= ?";
                }
            } else if (minRouteNumber != -1) {
                sqlStatement += " and nvl(R.DEPOT_ID, 0) = 0 and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Values must be bound in the same order as the placeholders, including the optional
            // ones appended above.
            int index = 1;
            stmt.setInt(index++, ABSUtil.getABSDayOfWeek(deliveryDate));
            // The delivery date is bound twice: here as the exact driving date, and below as an
            // upper bound, so earlier unprocessed delivery variations still qualify.
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index++, businessUnitID);
            stmt.setDate(index++, deliveryDate);
            stmt.setString(index++, "N");
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);

            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    stmt.setString(index++, minDepotCode);
                    stmt.setInt(index++, minRouteNumber);
                    stmt.setInt(index++, maxRouteNumber);
                } else {
                    stmt.setString(index++, minDepotCode);
                    stmt.setString(index++, maxDepotCode);
                }
            } else if (minRouteNumber != -1) {
                stmt.setInt(index++, minRouteNumber);
                stmt.setInt(index++, maxRouteNumber);
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity; the list grows as rows are added.
            al = new ArrayList<Customer>(rs.getFetchSize());

            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                // Column 1 is the customer ID, so the fields from getTableFields(true) are read
                // starting at column 2.
                readDataIntoObject(rs, cust, 2, true);
                al.add(cust);
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns al. That is null when
            // the failure came before the query ran, otherwise the rows read so far.
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Customer getCustomerDetailsForUniqueItem(Transaction trans, long id) throws ServerArchipelException {
        // Defaults to the full load, which also fetches the customer's variable services.
        return getCustomerDetailsForUniqueItem(trans, id, false);
    }

    /**
     * Binding order must follow placeholder order: six values, the same customer and web user pair
     * repeated for the outer filter, the department subquery and the NOT EXISTS branch.
     */
    public Customer getCustomerDetailsForUniqueItem(Transaction trans, long id, boolean fromContract) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT  C.GARMENTBATCHSORTING, C.CUSTOMERNUMBER, C.NAME"
                    + "   FROM CUSTOMER C "
                    + " WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            // This exception is caught below and passed to the handler, so the method returns null
            // if the handler does not rethrow.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            Customer cust = null;
            // From a contract only the ID, batch sorting, number and name are set; variable
            // services are not loaded.
            if (!fromContract) {
                cust = getCustomerVariableServices(trans, id);
            } else {
                cust = new Customer(id);
            }
            // set garment batch sorting, customer number and name
            cust.setGarmentBatchSorting(rs.getInt(1));
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            return cust;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public void loadCustomerGrades(Transaction trans, Customer customer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Left outer joins keep the customer row even when some or all grades are unset, so a
            // null grade shows up as a null ID, not a missing row.
            String sqlStatement = "select \n"
                    + "c.qualitygrade_id, qg.code, qg.priority ,\n"
                    + "c.firstdaysgrade_id, fday.code, fday.priority,\n"
                    + "c.firstissuegrade_id, fissue.code, fissue.priority\n\n"
                    + "from customer c \n\n"
                    + "left outer join qualitygrade qg on qg.qualitygrade_id=c.qualitygrade_id\n\n"
                    + "left outer join qualitygrade fday on fday.qualitygrade_id=c.firstdaysgrade_id\n\n"
                    + "left outer join qualitygrade fissue on fissue.qualitygrade_id=c.firstissuegrade_id\n\n"
                    + "where c.customer_ID=? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());

            rs = stmt.executeQuery();
            int index = 1;

            // With no customer row, the grades already on the object are left unchanged.
            if (rs.next()) {

                // quality grade
                long id1 = rs.getLong(index++);
                // wasNull reports on the most recent getter, so it must directly follow the
                // getLong for the ID.
                if (rs.wasNull()) {
                    customer.setQualityGrade(null);
                    index++;
                    index++;
                } else {
                    customer.setQualityGrade(new QualityGrade(id1));
                    customer.getQualityGrade().setCode(rs.getString(index++));
                    customer.getQualityGrade().setPriority(rs.getInt(index++));
                }

                // first days grade
                long id2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    customer.setFirstDaysGrade(null);
                    index++;
                    index++;
                } else {
                    customer.setFirstDaysGrade(new QualityGrade(id2));
                    customer.getFirstDaysGrade().setCode(rs.getString(index++));
                    customer.getFirstDaysGrade().setPriority(rs.getInt(index++));
                }

                // first issue grade
                long id3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    customer.setFirstIssueGrade(null);
                    index++;
                    index++;
                } else {
                    customer.setFirstIssueGrade(new QualityGrade(id3));
                    customer.getFirstIssueGrade().setCode(rs.getString(index++));
                    customer.getFirstIssueGrade().setPriority(rs.getInt(index++));
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public LACustomerDTO loadLACustomer(Transaction trans, LACustomerDTO customer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Read before the try, so a failure here is not passed to this method's handler.
        boolean hasShipmentCheckScanModule = AppServer.getInstance().hasModule("SHIPMENTCHECKSCAN");

        try {
            // The inner joins to address, business unit, country and the RECORDONSITEINVENTORY
            // system setting of the default business unit's plant mean a customer missing any of
            // these yields no row, and the method returns null.
            String sqlStatement
                    = "select c.customer_id,\n"
                    + "       c.name,\n"
                    + "       c.customernumber,\n"
                    + "       a.street,\n"
                    + "       a.street2,\n"
                    + "       a.zipcode,\n"
                    + "       a.city,\n"
                    + "       a.state,\n"
                    + "       co.code,\n"
                    + "       co.description,\n"
                    + "       case when s.value = 'Y'   \n"
                    + "         then \n"
                    + "           case when (select count(1)\n"
                    + "           from productlistpercustomer p\n"
                    + "          where p.customer_id=c.customer_id\n"
                    + "            and p.dateactive <= trunc(sysdate)\n"
                    + "            and p.dateinactive >= trunc(sysdate)\n"
                    + "            and p.onsiteinventorycount='Y') > 0\n"
                    + "          then 'Y'\n"
                    + "      else 'N'\n"
                    + "         end\n"
                    + "         else 'N'\n"
                    + "       end inventoryYN,\n"
                    + "       case when (select count(1) \n"
                    + "         from stockcountschedule sc \n"
                    + "        where sc.customer_id=c.customer_id \n"
                    + "          and sc.replenishmenttype=0) > 0\n"
                    + "         then 'Y'\n"
                    + "         else 'N'\n"
                    + "       end stockcountYN,\n"
                    + "       nvl(ci.orderbydatewebportal,'N') orderbydateYN,\n"
                    + "       case when c.allocationmethod > 0 then 'Y' else 'N' end ReallocationYN,\n"
                    + "       nvl(ci.orderlinen,'N') OrderLinenYN,\n"
                    + "       nvl(ci.ordergarments,'N') OrderGarmentsYN,\n"
                    + "       nvl(ci.ordersalesitems,'N') OrderSalesItemsYN, \n"
                    + "       c.importoccupancyhht RecordOccupancyYN, \n"
                    + "       c.allownegativestockcount AllowNegStockCountYN, \n"
                    + "       c.SENDTOLAUNDRYSCAN sendtolaundryscanYN, \n"
                    + "       c.RECEIVEFROMLAUNDRYSCAN receivefromlaundryscanYN \n"
                    + "  from customer c \n"
                    + "       left outer join customerinternetoptions ci on (ci.customer_id = c.customer_id),\n"
                    + "       address a, \n"
                    + "       businessunit b,\n"
                    + "       systemsetting s,\n"
                    + "       country co\n"
                    + " where c.customer_id = ?\n"
                    + "   and a.address_id = c.visitaddress_id\n"
                    + "   and b.businessunit_id = c.defaultbusinessunit_id\n"
                    + "   and s.plant_id = b.plant_id\n"
                    + "   and c.country_id = co.country_id\n"
                    + "   and s.name = 'RECORDONSITEINVENTORY'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getCustomerID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // Column 1 repeats the customer ID already held by the DTO, so reading starts at
            // column 2. The getter calls must keep the select-list order.
            int index = 2;
            customer.setCustomerName(rs.getString(index++));
            customer.setCustomerNumber(rs.getLong(index++));

            String street1 = rs.getString(index++);
            String street2 = rs.getString(index++);
            String zipCode = rs.getString(index++);
            String city = rs.getString(index++);
            String state = rs.getString(index++);
            String countryCode = rs.getString(index++);
            String countryDescription = rs.getString(index++);

            Address address = new Address();
            address.setStreet(street1);
            address.setStreet2(street2);
            address.setZipCode(zipCode);
            address.setCity(city);
            address.setState(state);
            boolean displayStreet = true;
            // A failure reading the setting is handled, and the street2 display then defaults to
            // true.
            try {
                displayStreet = AppServer.getBooleanSettingValue("DISPLAYSTREET2");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            customer.setCustomerAddressString(address.getAddressFormatedByCountryCode(countryCode, countryDescription, displayStreet));

            customer.setInventoryYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderByDateYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setReallocationYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setRecordOccupancyYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setAllowNegStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
            // Both laundry-scan flags are forced to false unless the SHIPMENTCHECKSCAN module is
            // present, whatever the customer row says.
            customer.setSendToLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
            customer.setReceiveFromLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);

            return customer;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public GACustomerDTO loadGACustomer(Transaction trans, GACustomerDTO customer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Same joins as loadLACustomer, so a missing address, business unit, country or plant
            // setting gives null. The select list is shorter, so only four flags follow the
            // address columns.
            String sqlStatement
                    = "select c.customer_id,\n"
                    + "       c.name,\n"
                    + "       c.customernumber,\n"
                    + "       a.street,\n"
                    + "       a.street2,\n"
                    + "       a.zipcode,\n"
                    + "       a.city,\n"
                    + "       a.state,\n"
                    + "       co.code,\n"
                    + "       co.description,\n"
                    + "       case when s.value = 'Y'   \n"
                    + "         then \n"
                    + "           case when (select count(1)\n"
                    + "           from productlistpercustomer p\n"
                    + "          where p.customer_id=c.customer_id\n"
                    + "            and p.dateactive <= trunc(sysdate)\n"
                    + "            and p.dateinactive >= trunc(sysdate)\n"
                    + "            and p.onsiteinventorycount='Y') > 0\n"
                    + "          then 'Y'\n"
                    + "      else 'N'\n"
                    + "         end\n"
                    + "         else 'N'\n"
                    + "       end inventoryYN,\n"
                    + "       nvl(ci.orderlinen,'N') OrderLinenYN,\n"
                    + "       nvl(ci.ordergarments,'N') OrderGarmentsYN,\n"
                    + "       nvl(ci.ordersalesitems,'N') OrderSalesItemsYN\n"
                    + "  from customer c \n"
                    + "       left outer join customerinternetoptions ci on (ci.customer_id = c.customer_id),\n"
                    + "       address a, \n"
                    + "       businessunit b,\n"
                    + "       systemsetting s,\n"
                    + "       country co\n"
                    + " where c.customer_id = ?\n"
                    + "   and a.address_id = c.visitaddress_id\n"
                    + "   and b.businessunit_id = c.defaultbusinessunit_id\n"
                    + "   and s.plant_id = b.plant_id\n"
                    + "   and c.country_id = co.country_id\n"
                    + "   and s.name = 'RECORDONSITEINVENTORY'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getCustomerID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // Column 1 is the customer ID already set on the DTO.
            int index = 2;
            customer.setCustomerName(rs.getString(index++));
            customer.setCustomerNumber(rs.getLong(index++));

            String street1 = rs.getString(index++);
            String street2 = rs.getString(index++);
            String zipCode = rs.getString(index++);
            String city = rs.getString(index++);
            String state = rs.getString(index++);
            String countryCode = rs.getString(index++);
            String countryDescription = rs.getString(index++);

            Address address = new Address();
            address.setStreet(street1);
            address.setStreet2(street2);
            address.setZipCode(zipCode);
            address.setCity(city);
            address.setState(state);
            boolean displayStreet = true;
            try {
                displayStreet = AppServer.getBooleanSettingValue("DISPLAYSTREET2");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            customer.setCustomerAddressString(address.getAddressFormatedByCountryCode(countryCode, countryDescription, displayStreet));

            customer.setInventoryYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));

            return customer;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public long getTimeZoneHrsDiff(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long timestampDiff = 0;

        try {
            // nvl and the else branch both yield 0: a plant without a value and a customer with no
            // matching row give no offset.
            String sqlStatement
                    = "select nvl(p.timezonehrsdiff, 0)\n"
                    + "  from plant p, businessunit b, customer c\n"
                    + " where p.plant_id = b.plant_id\n"
                    + "   and b.businessunit_id = c.defaultbusinessunit_id\n"
                    + "   and c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                timestampDiff = rs.getLong(1);
            } else {
                timestampDiff = 0;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return timestampDiff;
    }

    @Override
    public ArrayList<Customer> loadCustomersForMoveWearerEmployment(Transaction trans, long customerID, long webUserID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadCustomers = null;
        ResultSet rs = null;
        // The cut-off comes from the application server clock, not the database clock. trunc keeps
        // customers whose inactive date is later than the start of that day.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        // The customer is excluded from the result on both the customer and the web-user-customer
        // side; both placeholders get the same ID.
        String query = "select c.customer_id, c.customernumber, c.name from customer c, \n"
                + "webusercustomer wuc, customerinternetoptions cio\n"
                + "where c.customer_id = wuc.customer_id\n"
                + "and c.customer_id = cio.customer_id\n"
                + "and c.dateinactive > trunc( ? )\n"
                + "and c.customer_id != ?\n"
                + "and wuc.webuser_id = ?\n"
                + "and wuc.customer_id != ?\n"
                + "and exists (select 1 from customerdeliveryday cdd where cdd.customer_id = c.customer_id and cdd.typeofmerchadise = ?) "
                + "and cio.garmentsWebPortal= ? ";

        try {
            stmtLoadCustomers = con.prepareStatement(query);
            stmtLoadCustomers.setTimestamp(1, sysDate);
            stmtLoadCustomers.setLong(2, customerID);
            stmtLoadCustomers.setLong(3, webUserID);
            stmtLoadCustomers.setLong(4, customerID);
            stmtLoadCustomers.setLong(5, 2L);
            stmtLoadCustomers.setString(6, "Y");

            rs = stmtLoadCustomers.executeQuery();

            ArrayList<Customer> customersForMoveWearerEmployment = new ArrayList<Customer>();
            while (rs.next()) {
                int idx = 1;
                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
                customersForMoveWearerEmployment.add(customer);
            }
            // No matching customers gives an empty list. null is returned only when the handler
            // does not rethrow.
            return customersForMoveWearerEmployment;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Result set and statement are closed separately here, and a close failure is passed
            // to the handler rather than replacing the method's outcome.
            try {
                DbUtils.close(rs);
                if (stmtLoadCustomers != null) {
                    stmtLoadCustomers.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    @Override
    public int countMoveToCostCentersForCustomerWebUserCount(Transaction trans, long customerID, long webUserID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int costCenterCount = 0;

        try {
            // A web user with department rows for this customer only counts cost centers of those
            // departments. A user with none counts every cost center of the customer's active
            // departments.
            String sqlStatement
                    = "select count(distinct cc.costcenter_id)\n"
                    + "from webusercustomer wcu, costcenter cc, distributionpoint dp, department dpt \n"
                    + "where cc.customer_id = wcu.customer_id \n"
                    + "and dp.costcenter_id = cc.costcenter_id\n"
                    + "and dpt.department_id = dp.department_id\n"
                    + "and dpt.active = 'Y'\n"
                    + "and wcu.customer_id = ?\n"
                    + "and wcu.webuser_id = ?\n"
                    + "and ((dp.department_id in (select wd.department_id\n"
                    + "                             from webusercustomer wc, webuserdepartment wd\n"
                    + "                            where wd.webusercustomer_id = wc.webusercustomer_id\n"
                    + "                              and wc.customer_id = ?\n"
                    + "                              and wc.webuser_id = ?))\n"
                    + " or  (not exists (select 1\n"
                    + "                    from webusercustomer wc, webuserdepartment wd\n"
                    + "                   where wd.webusercustomer_id = wc.webusercustomer_id\n"
                    + "                     and wc.customer_id = ?\n"
                    + "                     and wc.webuser_id = ?)))\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, webUserID);
            stmt.setLong(3, customerID);
            stmt.setLong(4, webUserID);
            stmt.setLong(5, customerID);
            stmt.setLong(6, webUserID);
            rs = stmt.executeQuery();

            // Without a row the count stays 0.
            if (rs.next()) {
                costCenterCount = rs.getInt(1);
            }
            return costCenterCount;
        } catch (Exception e) {
            // A failure is reported and counted as zero cost centers. The finally block still
            // closes the resources.
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
