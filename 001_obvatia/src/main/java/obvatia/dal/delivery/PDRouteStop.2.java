package obvatia.dal.delivery;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryPointOpeningHour;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

  private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
  private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
  private IPDSortBatchDefinition pdSortBatchDefinition;

  @Override
  public ArrayList loadAll(final Transaction trans, final long parentID, final boolean activeOnly) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;

    // Every stop in the result shares this single Route instance. Its route, plant and day fields
    // are set again for each row, with the same values each time.
    Route route = new Route(parentID);

    ArrayList objectList = new ArrayList();

    try {
      String sqlStatement;
      // The SELECT list is read back by position, so any column added, removed or moved here
      // shifts every rs.getXxx index below. Column 58 (DELIVERYSTOP) is always last; the function
      // prefix "dbo." is added only when the server is not Oracle.
      sqlStatement = "select /*+ opt_param('optimizer_index_cost_adj', 1)*/ "
              + "A.ROUTESTOP_ID, "
              + "A.STOPNUMBER,"
              + "A.CUSTOMER_ID,"
              + "A.CONTACTPERSON_ID,"
              + "A.DELIVERYPOINT_ID, "
              + "A.SOILTICKETS,"
              + (isOracleServer() ? "" : "dbo.") + "getsubstringonlength(substr(A.ROUTELISTINSTRUCTIONS,1,10), 1, 10)" + ", "
              + "A.RETURNROUTE_ID,"
              + "A.SYSTEMUSER_ID,"
              + "A.TIMESTAMP,"
              + "A.STOPTYPE,"
              + "R1.ROUTENUMBER, R1.DESCRIPTION, R1.DRIVINGDAY_ID,"
              + "R2.ROUTENUMBER, R2.DESCRIPTION, R2.DRIVINGDAY_ID,"
              + "" + getCFsDescriptionSubSelect("R1.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID())) + ","
              + "" + getCFsDescriptionSubSelect("R2.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID())) + ","
              + "CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.VISITADDRESS_ID, "
              + "ADDRESS.STREET, ADDRESS.ZIPCODE, ADDRESS.CITY, ADDRESS.STATE, "
              + "DELIVERYPOINT.CODE,DELIVERYPOINT.DESCRIPTION, CONTACTPERSON.CONTACTPERSONNUMBER, CONTACTPERSON.NAME, "
              + "R1.PLANT_ID, PLANT.CODE, PLANT.NAME, "
              + "CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, "
              + "A.TRAVELMINUTES, A.SERVICEMINUTES, R1.STARTTIME, A.ROUTELISTINSTRUCTIONS, "
              + " A.SPECIFICSORTBATCHDEFINITION_ID, A.EXPECTEDSORTPERCENTAGE, "
              + " CUSTOMER.INSCANBASEDFORECAST, "
              + " DPA.ADDRESS_ID, DPA.STREET, DPA.CITY, DPA.ZIPCODE "
              + " , A.CONTAINERNO "
              + " , A.CHARGEDELIVERYFEE "
              + " , PLANTDEPARTMENT.CODE, PLANTDEPARTMENT.PLANTDEPARTMENT_ID "
              + " ,     a.InstructionsStartDate, a.InstructionsEndDate "
              + " , R1.DELIVERYSCHEME_ID "
              + " ,     A.DATEACTIVE, A.DATEINACTIVE, CONTACTPERSON.ACTIVE, "
              + " CASE\n"
              + "         WHEN EXISTS (SELECT 1\n"
              + "                 FROM TEMPORARYDELIVERYSTOP TDS,\n"
              + "                      STANDARDDELIVERYLINE  SDL,\n"
              + "                      STANDARDDELIVERY      SD,\n"
              + "                      DISTRIBUTIONPOINT     DP,\n"
              + "                      DEPARTMENT            D\n"
              + "                WHERE TDS.STANDARDDELIVERYLINE_ID =\n"
              + "                      SDL.STANDARDDELIVERYLINE_ID\n"
              + "                  AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID\n"
              + "                  AND SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
              + "                  AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"
              + "                  AND D.CUSTOMER_ID = A.CUSTOMER_ID\n"
              + "                  AND ((A.DELIVERYPOINT_ID IS NULL) OR\n"
              + "                      (A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID))\n"
              + "                  AND ((SYSDATE BETWEEN TDS.STARTDATE AND TDS.ENDDATE)\n"
              + "                      OR\n"
              + "                      (TDS.TEMPORARYSTOPSTARTWEEK > 0 AND\n"
              + "                      GETWEEKNUMBER(SYSDATE) BETWEEN\n"
              + "                      TDS.TEMPORARYSTOPSTARTWEEK AND\n"
              + "                      TDS.TEMPORARYSTOPENDWEEK) \n"
              + "                      OR\n"
              + "                      (TDS.TEMPORARYSTOPSTARTYEAR > 0 AND\n"
              + "                      YEAR(SYSDATE) BETWEEN TDS.TEMPORARYSTOPSTARTYEAR AND\n"
              + "                      TDS.TEMPORARYSTOPENDYEAR AND\n"
              + "                      GETWEEKNUMBER(SYSDATE) BETWEEN\n"
              + "                      TDS.TEMPSTOPSTARTWEEKFORYEAR AND\n"
              + "                      TDS.TEMPSTOPENDWEEKFORYEAR) \n"
              + "                      )) THEN\n"
              + "          1\n"
              + "         ELSE\n"
              + "          0\n"
              + "       END DELIVERYSTOP \n"
              + "FROM "
              + "ROUTESTOP A left outer join (DELIVERYPOINT left outer join ADDRESS DPA on DELIVERYPOINT.DELIVERYADDRESS_ID = DPA.ADDRESS_ID) on A.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID "
              + " left outer join CONTACTPERSON on A.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID ,"
              + " ROUTE R1, ROUTE R2, CUSTOMER "
              + "left outer join PLANTDEPARTMENT on CUSTOMER.PLANTDEPARTMENT_ID = PLANTDEPARTMENT.PLANTDEPARTMENT_ID, "
              + "PLANT, ADDRESS "
              + "WHERE A.ROUTE_ID = ? "
              + "AND A.ROUTE_ID = R1.ROUTE_ID "
              + "AND A.RETURNROUTE_ID = R2.ROUTE_ID "
              + "AND A.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
              + "AND R1.PLANT_ID = PLANT.PLANT_ID "
              + "AND CUSTOMER.VISITADDRESS_ID = ADDRESS.ADDRESS_ID ";


      // The active filter compares truncated dates, so a stop is active on both its activation day
      // and its inactivation day.
      if (activeOnly) {
        sqlStatement += "AND TRUNC(A.DATEACTIVE) <= ? AND ? <= TRUNC(A.DATEINACTIVE) ";
      }

      sqlStatement += "ORDER BY A.STOPNUMBER";

      stmtLoadAll = con.prepareStatement(sqlStatement);
      // Parameter 1 is always the route ID. Parameters 2 and 3 are bound only when the active
      // filter clause above was appended, and both get today's date.
      stmtLoadAll.setLong(1, parentID);
      if (activeOnly) {
        Date currentDate = new Date(System.currentTimeMillis());
        stmtLoadAll.setDate(2, currentDate);
        stmtLoadAll.setDate(3, currentDate);
      }

      rs = stmtLoadAll.executeQuery();

      RouteStop routeStop = null;

      while (rs.next()) {

        // general data
        long id = rs.getLong(1);
        routeStop = new RouteStop(id);
        routeStop.setRoute(route);
        routeStop.setStopNumber(rs.getInt(2));
        routeStop.setCustomer(new Customer(rs.getLong(3)));

        long cpID = rs.getLong(4);
        // A zero ID (SQL NULL read by getLong) means the stop has no contact person. The contact
        // person fields further down are filled only when one is present.
        routeStop.setContactPerson(cpID == 0 ? null : new ContactPerson(cpID));

        long dpID = rs.getLong(5);
        // A zero ID means the stop has no delivery point. The code, description, opening hour and
        // delivery address are then skipped.
        routeStop.setDeliveryPoint(dpID == 0 ? null : new DeliveryPoint(dpID));

        routeStop.setSoilTickets(rs.getInt(6));

        // A null or empty truncated instruction text (column 7, at most 10 characters) means the
        // stop has no route list instructions. The date window check further down can still clear
        // this flag.
        if (((String) getStrFromReader(rs.getCharacterStream(7))) == null) {
          routeStop.sethasRoutListInstructions(false);
        } else {
          routeStop.sethasRoutListInstructions(!((String) getStrFromReader(rs.getCharacterStream(7))).equals(""));
        }
        routeStop.setReturnRoute(new Route(rs.getLong(8)));
        routeStop.setSystemUserID(rs.getLong(9));
        routeStop.setTimestamp(rs.getTimestamp(10));

        routeStop.setStopType(rs.getInt(11));

        // route related data
        routeStop.getRoute().setRouteNumber(rs.getInt(12));
        routeStop.getRoute().setDescription(rs.getString(13));
        routeStop.getRoute().setDrivingDay(new Day(rs.getLong(14)));
        // The day number is taken from the same column 14 as the day ID, read as a byte.
        routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(14));
        // Column 54 is R1.DELIVERYSCHEME_ID, read here out of order because it belongs to the main
        // route rather than to the other route data that follows.
        routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(54)));

        // return route related data

        routeStop.getReturnRoute().setRouteNumber(rs.getInt(15));
        routeStop.getReturnRoute().setDescription(rs.getString(16));
        routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(17)));
        // Column 18 holds the day description for the main route's driving day and column 19 holds
        // the one for the return route's. Both come from the language of the current session.
        routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(18));
        routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(19));

        // customer related data

        routeStop.getCustomer().setNumber(rs.getLong(20));
        routeStop.getCustomer().setName(rs.getString(21));
        routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(22)));
        routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(23));
        routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(24));
        routeStop.getCustomer().getVisitAddress().setCity(rs.getString(25));
        routeStop.getCustomer().getVisitAddress().setState(rs.getString(26));
        routeStop.getCustomer().setInscanBasedForecast((rs.getString(43).equals("Y")) ? true : false);

        // delivery point related data

        if (routeStop.getDeliveryPoint() != null) {

          routeStop.getDeliveryPoint().setCode(rs.getString(27));
          routeStop.getDeliveryPoint().setDescription(rs.getString(28));
        }

        // contact person related data

        if (routeStop.getContactPerson() != null) {

          routeStop.getContactPerson().setContactPersonNumber(rs.getInt(29));
          routeStop.getContactPerson().setName(rs.getString(30));
        }
        // plant related data

        routeStop.getRoute().setPlant(new Plant(rs.getLong(31)));
        routeStop.getRoute().getPlant().setCode(rs.getString(32));
        routeStop.getRoute().getPlant().setName(rs.getString(33));
        routeStop.getCustomer().setDateActive(rs.getDate(34));
        routeStop.getCustomer().setDateInactive(rs.getDate(35));
        routeStop.getCustomer().setActive(rs.getString(36).equals("Y"));
        routeStop.setTravelMinutes(rs.getInt(37));
        routeStop.setServiceMinutes(rs.getInt(38));
        routeStop.getRoute().setStartTime(rs.getTime(39));

        routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(40)));

        // load the specific sort batch def

        if (rs.getLong(41) != 0) {
          SortBatchDefinition s = new SortBatchDefinition(rs.getLong(41));
          pdSortBatchDefinition.loadInfo(trans, s);
          routeStop.setSpecificSortBatchDefinition(s);
        } else {
          routeStop.setSpecificSortBatchDefinition(null);
        }
        routeStop.setExpectedSortPercentage(rs.getInt(42));
        // The driving day ID is narrowed to int for this lookup, which is made per stop using the
        // customer, the day and the stop ID.
        routeStop.setMaxFreqDeliveryScheme(
                pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(
                trans,
                routeStop.getCustomer().getID(),
                (int) routeStop.getRoute().getDrivingDay().getID(),
                id));

        if (routeStop.getDeliveryPoint() != null) {
          // 1 (optional) Delivery Point may have a opening hour for this day
          try {
            DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
            dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
            dpoh.setDay(routeStop.getRoute().getDrivingDay());
            pdDeliveryPointOpeningHour.load(trans, dpoh);
            // The flag 'U' marks the loaded opening hour as an existing database record.
            dpoh.setDbFlag('U');
            routeStop.setDPOpenHours(dpoh);
          } catch (Exception e) {
          }

          long id44 = rs.getLong(44);
          routeStop.getDeliveryPoint().setDeliveryAddress(new Address(id44));
          routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(45));
          routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(46));
          routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(47));
        }

        routeStop.setContainerNumber(rs.getString(48));

        routeStop.setDeliveryFee(rs.getInt(49));

        // plant department related data

        routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(51)));
        routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(50));

        routeStop.setInstructionsStartDate(rs.getDate(52));
        routeStop.setInstructionsEndDate(rs.getDate(53));

        Date currentDate = new Date(System.currentTimeMillis());
        // Instructions only count while today lies within the instructions start and end dates.
        // Outside that window the flag is cleared, but the full text from column 40 stays loaded.
        if (routeStop.getInstructionsStartDate().after(currentDate) || routeStop.getInstructionsEndDate().before(currentDate)) {
          routeStop.sethasRoutListInstructions(false);
        }

        routeStop.setActiveDate(rs.getDate(55));
        routeStop.setInactiveDate(rs.getDate(56));
        if (routeStop.getContactPerson() != null) {
          routeStop.getContactPerson().setActive(rs.getString(57).equals("Y"));
        }
        
        // The SQL evaluates DELIVERYSTOP to 1 when a temporary delivery stop for this customer is
        // in effect today. Such a stop qualifies by date range, by week range, or by year and week
        // range, and must match the delivery point when the route stop has one.
        routeStop.setHasDeliveryStop(rs.getInt(58) == 1);

        objectList.add(routeStop);

      }
    } catch (Exception e) {
      // Errors go to the shared handler, and whatever stops were collected before the failure are
      // still returned.
      ExceptionHandlerServer.handle(e);
    } finally {
      // The result set and the statement are closed whether or not the query succeeded. A failure
      // while closing goes to the same handler.
      try {
        DbUtils.close(rs);
        if (stmtLoadAll != null) {
          stmtLoadAll.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return objectList;
  }

}
