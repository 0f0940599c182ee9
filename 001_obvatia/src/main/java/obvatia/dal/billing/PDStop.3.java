package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID
			, boolean isToBeDeliveredStop, boolean isSettlementActive)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date drivingDate = null;
		long yearNo = 0;
		long weekNo = 0;
		long dayNo = 0;
		long pnStatusID  = -1;
		long woStatusID  = -1;
		long inStatusID = -1;
		
		// Both filters need a route control ID. Exactly one of them is true whenever
		// deliveredForRcID > -1, so the not-to-be-visited clause and its bind values are added
		// together or not at all.
		boolean filterToBeDelivered = ((deliveredForRcID > -1) && isToBeDeliveredStop);
		boolean filterNotToBeDelivered = ((deliveredForRcID > -1) && ! isToBeDeliveredStop);			

		// This setting decides whether the invoice-header check goes into the not-to-be-visited
		// clause and whether its bind value is set. The isSettlementActive parameter only controls
		// the invoice-count column, so the two can differ.
		boolean settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
		boolean hasKNT = AppServer.getInstance().hasModule("KNT");
		
		try
		{
			// A value of 3 swaps the standard-delivery-line and temporary-stop check for the
			// fixed-price count check. That also changes how many values are bound below.
			int deleteNotVisitedStops = AppServer.getInstance().getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
			
			// The driving date of this route control, and the day, week and year taken from it,
			// feed every date and period placeholder in the filter.
			if (deliveredForRcID > -1)
			{
				SelectionCriteria mySc = new SelectionCriteria();
				mySc.addCondition("ROUTECONTROL_ID", 1, deliveredForRcID, 9);
				String sqlStatement = " SELECT DRIVINGDATE" +
						"    FROM ROUTECONTROL RC" +
						"   WHERE RC.ROUTECONTROL_ID = ? ";
				
	
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, deliveredForRcID);
				rs = stmt.executeQuery();
				
				if (!rs.next())
				{
					// A missing route control ends the method through the exception handler before
					// any stop query runs.
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
				
				drivingDate = rs.getDate(1);
				dayNo = ABSUtil.getABSDayOfWeek(drivingDate);
				weekNo = ABSUtil.getWeekNumber(drivingDate);
				yearNo = ABSUtil.getYearNumber(drivingDate);
			
				// The statement and result set are closed here because both variables are reused
				// for the main query.
				DbUtils.close(rs, stmt);
				
				// These IDs are bound as the "<> ?" status values for packing notes, work orders
				// and invoice headers, in that order.
				pnStatusID = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
				woStatusID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
				inStatusID = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());
			}
			
			String sqlStatement  = null;
			if(minimalInfo == true)
			{
				// The reader below takes columns 2 to 4 from this list and then column 5 as the
				// non-business-day flag.
				sqlStatement = "SELECT "
						+ " A.STOP_ID, A.STOPNUMBER, B.CUSTOMERNUMBER, B.NAME " 
						  ;
			}
			else
			{
				// The reader below walks these columns by position. Any column added, removed or
				// moved here must change the index steps in the loop, including the skips for null
				// route stop, delivery point, reason code and contact person.
				sqlStatement = "SELECT "
					+ " A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS," 
					+ "A.SYSTEMUSER_ID, A.TIMESTAMP, B.CUSTOMERNUMBER, B.NAME, B.DATEINACTIVE, B.routeassistantonsitesoilscan, B.visitaddress_id, C.STREET, C.CITY, C.ZIPCODE, C.COUNTY, C.STREET2, "
					+ "A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, RS.DATEACTIVE, RS.DATEINACTIVE, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, A.DELIVERYPOINT_ID, "
					+ " DP.CODE ,"
					+ "DP.DESCRIPTION, D.ADDRESS_ID,D.STREET, D.CITY, D.ZIPCODE, D.COUNTY, D.STREET2 , "
					+ "A.REASONCODE_ID , RC.CODE , "
					+ "B.COMMUNICATIONMETHOD_ID, CM.CODE, "
					+ "A.CONTAINERNO, A.SOILCOUNTSTARTDATE, "
					+ "A.INSCANSTARTDATE, CR.RANKING, "
					+ "A.SERVICES , "
					+ "A.UNLOADINGSTATUS, A.SORTINGSTATUS, "
					+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID  AND BT.EXTRABAG = 'N' AND BT.PRIMARYID LIKE '%00' ), "
					+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') AND BT.EXTRABAG = 'N' )"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID)"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1)"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID)"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)"
					+ ", NVL(RS.STOPTYPE, A.STOPTYPE), A.SCRUTINYSTATUS"
					+ ", A.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, (select count(1) from packingnote pn where pn.stop_id = A.stop_id) "
					;
			}
			
			// This column comes before the non-business-day flag and the KNT column, and the
			// reader consumes them in that same order.
			if (isSettlementActive)
			{
				sqlStatement = new StringBuilder(sqlStatement)
						.append(", (SELECT COUNT(*) " )
						.append("          FROM INVOICEHEADER IH ")
						.append("         WHERE IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID ")
						.append("           AND IH.DELTOCUSTOMER_LINK_ID = A.CUSTOMER_LINK_ID) ").toString();
			}
			
			if (deliveredForRcID > -1)
			{
				// The two placeholders here are the first bind values, set to the driving date and
				// 3 before the filter's own values.
				sqlStatement = new StringBuilder(sqlStatement)
						.append(", CASE WHEN EXISTS(")
						.append("     SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?")
						.append("  ) THEN 'Y' ELSE 'N' END ").toString();
			}
			
			if(hasKNT)
			{
				sqlStatement += ", A.EMAILSTATUSCNTUSAGERPT ";
			}

			// Customer, communication method and visit address are joined with commas and plain
			// equality, so a stop without a matching row in any of them is left out of the result.
			sqlStatement = new StringBuilder(sqlStatement)
		        .append("FROM STOP A ")
				.append("  left outer join  ")
				.append("    ( ROUTESTOP RS join route r on rs.route_id = r.route_id ) ")
				.append("        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID ")
				.append(" left outer join (DELIVERYPOINT DP left outer join ADDRESS D on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ")
				.append(" left outer join CONTACTPERSON CP on A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID ")
				.append("  left outer join reasoncode RC on rc.reasoncode_id = a.reasoncode_id  ")
				.append(" , CUSTOMER B LEFT OUTER JOIN CUSTOMERRANKING CR ON B.CUSTOMERRANKING_ID=CR.CUSTOMERRANKING_ID, COMMUNICATIONMETHOD CM , ADDRESS C ")
				.append("WHERE A.CUSTOMER_LINK_ID = B.CUSTOMER_ID AND B.visitaddress_id  = C.ADDRESS_ID ")
				.append(" AND B.COMMUNICATIONMETHOD_ID = CM.COMMUNICATIONMETHOD_ID ")
					.toString();
				
			// This clause is true for stops that need no visit. It is negated for to-be-delivered
			// stops and used as is for not-to-be-delivered stops. Its placeholders are bound in
			// the order they appear.
			String sqlStatementNotToBeVisitedStops = 
				    "("
					+ "      EXISTS(SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?) "
					+ ") OR("
					+ "     ("
				    + "       A.ROUTESTOP_ID IS NOT NULL"
				    + "     )"        
					+ "      AND("
					+ "       NOT EXISTS( SELECT 1"
					+ "                     FROM PACKINGNOTE PN"
					+ "                     WHERE PN.STOP_ID = A.STOP_ID"
					+ "                       AND PN.STATUS_ID <> ?)"
					+ "     AND("
					+ "       NOT EXISTS( SELECT 1"
					+ "                     FROM WORKORDER WO"
					+ "                    WHERE WO.STOP_ID = A.STOP_ID"
					+ "                      AND WO.STATUS_ID <> ?)"
					+ "           )"
					+ "     ) ";
			
			if (settlementActive)
			{
				sqlStatementNotToBeVisitedStops = new StringBuilder(sqlStatementNotToBeVisitedStops)
															.append("    AND( ")
															.append("      NOT EXISTS( SELECT 1 ")
															.append("                    FROM INVOICEHEADER IH ")
															.append("                   WHERE IH.STOP_ID = A.STOP_ID ")
															.append("                     AND IH.STATUS_ID <> ?) ")
															.append("    ) ").toString();
			}
			
			sqlStatementNotToBeVisitedStops = new StringBuilder(sqlStatementNotToBeVisitedStops)
								                    .append("    AND( ")
								                    .append("         NOT EXISTS( SELECT 1 FROM STRAIGHTEVENRETURN SER WHERE SER.STOP_ID = A.STOP_ID) ")
								                    .append("    )  ").toString();
			
			// Unless DELETENOTVISITEDSTOPS is 3: no active standard delivery line without a temporary stop
			if (deleteNotVisitedStops != 3)
			{
				// This block has 14 placeholders: 2 driving dates, 4 week numbers, then year,
				// week, year, year, week, year, then 2 driving dates. A wrapped range such as
				// start week 50 and end week 3 matches week 1 because 1 <= 3.
				sqlStatementNotToBeVisitedStops +=
					"    AND(      NOT EXISTS("
					+ "       SELECT 1"
					+ "         FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DPO"
					+ "        WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ "          AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ "          AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID" 
					+ "          AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID" 
					+ "          AND(nvl(A.DELIVERYPOINT_ID, 0) = 0 OR A.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)"
					+ "          AND(SDL.DATEACTIVE <= ?)"
					+ "          AND(SDL.DATEINACTIVE > ?)"
					+ "          AND NOT EXISTS("
					+ "                  SELECT 1"
					+ "                  FROM TEMPORARYDELIVERYSTOP TDS"
					+ "                  WHERE TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID"
					+ "                  AND("
					// week range, possibly wrapping over the year end
					+ "                     ("
					+ "                       ("
					+ "                         TDS.TemporaryStopStartWeek <= TDS.TemporaryStopEndWeek AND ? >= TDS.TemporaryStopStartWeek"
					+ "                         AND ? <= TDS.TemporaryStopEndWeek"
					+ "                       ) OR ("
					+ "                         TDS.TemporaryStopStartWeek > TDS.TemporaryStopEndWeek"
					+ "                         AND(? >= TDS.TemporaryStopStartWeek OR ? <= TDS.TemporaryStopEndWeek)"
					+ "                       )"
					+ "                     )" 
					+ "                     OR"
					// range given as year and week
					+ "                     ("
					+ "                       ("
					+ "                          (? = TDS.TemporaryStopStartYear AND ? >= TDS.TempStopStartWeekForYear)"
					+ "                         OR ? > TDS.TemporaryStopStartYear"
					+ "                       )"
					+ "                       AND" 
					+ "                        ("
					+ "                         (? = TDS.TemporaryStopEndYear AND ? <= TDS.TempStopEndWeekForYear)"
					+ "                         OR ? < TDS.TemporaryStopEndYear"
					+ "                       )"
					+ "                     )"
					+ "                     OR" 
					+ "                     (" 
					+ "                        (TDS.STARTDATE <= ? AND TDS.ENDDATE >= ?)" 
					+ "                     )"
					+ "                  )"
					+ "                )"
					+ "            )" 
					+ "    ) ";
			}
			// DELETENOTVISITEDSTOPS is 3: check the fixed-price standard delivery lines
			else
			{
				// This block has 5 placeholders: 2 dates for the first count, then 2 dates and the
				// week number for the seasonal count. It matches when at least one active line
				// exists and none is unseasonal or in season with a positive amount.
				sqlStatementNotToBeVisitedStops +=
						"   AND   ((SELECT count(1)\n" +
						"             FROM STANDARDDELIVERYLINE       SDL,\n" +
						"                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
						"                  DISTRIBUTIONPOINT          DIP,\n" +
						"                  DELIVERYPOINT              DPO\n" +
						"            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
						"                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
						"              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
						"              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
						"              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
						"              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n " +
						"\t\t\t\t\t\t\t\t\tRS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
						"              AND (SDL.DATEACTIVE <= ? )\n" +
						"              AND (SDL.DATEINACTIVE > ?)) > 0) AND \n" +
						"        ((SELECT count(1)\n" +
						"             FROM STANDARDDELIVERYLINE       SDL,\n" +
						"                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
						"                  DISTRIBUTIONPOINT          DIP,\n" +
						"                  DELIVERYPOINT              DPO\n" +
						"            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
						"                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
						"              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
						"              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
						"              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
						"              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n" +
						"                  RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
						"              AND (SDL.DATEACTIVE <= ? ) AND (SDL.DATEINACTIVE > ?) AND\n" +
						"                  ((SDL.Season_ID is Null) OR ((EXISTS (SELECT 1 from SEASONWEEK SK\n" +
						"                              WHERE SK.SEASON_ID = SDL.SEASON_ID\n" +
						"                                AND SK.WEEKNUMBER = ? )) AND\n" +
						"                  ((Select sum(SDA.Amount)\n" +
						"                       from StandardDeliveryAmount SDA\n" +
						"                      Where SDA.StandardDeliveryLine_ID =\n" +
						"                            SDL.StandardDeliveryLine_ID) > 0))))  = 0) ";
			}
			
			// Customer delivery day and wearer inventory
			sqlStatementNotToBeVisitedStops +=
					"    AND(" +
					"       NOT EXISTS(" +
					"             SELECT 1" +
					"               FROM CUSTOMERDELIVERYDAY CDD" +
					"              WHERE CDD.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
					"                AND CDD.TYPEOFMERCHADISE = 2" +
					"                AND CDD.DAY_ID = ?" +
					"           )" +
					"       OR NOT EXISTS(" +
					"             SELECT 1" +
					"               FROM WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE" +
					"                    left join LOCKER L on WE.LOCKER_ID = L.LOCKER_ID" +
					"                    left join GARMENTDISPENSER GD on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID" +
					"              WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
					"                AND WE.WEARER_ID = W.WEARER_ID" +
					"                AND W.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
					"                AND (" +
					"                    nvl(A.DELIVERYPOINT_ID, 0) = 0" +
					"                    OR" +
					"                    A.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID" +
					"                    OR" +
					"                    A.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID" +
					"                    OR" +
					"                    A.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID" +
					"                    )" +
					"               AND WI.CIRCINVENTORY > 0" +
					"       )" +
					"     )"; 

			// Product list per customer with soil count
			sqlStatementNotToBeVisitedStops +=
					"     AND(" +
					"       NOT EXISTS( SELECT 1" +
					"                      FROM PRODUCTLISTPERCUSTOMER PLPC" +
					"                     WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
					"                      AND PLPC.DATEACTIVE <= ?" +
					"                      AND PLPC.DATEINACTIVE > ?" +
					"                      AND PLPC.SOILCOUNTMETHOD <> 0" +
					"                 )" +
					"     ) ) ";
			
			// NOT around the clause keeps only the stops that do need a visit on the driving date.
			if (filterToBeDelivered)
			{
				sqlStatement = sqlStatement.concat(" AND NOT( " + sqlStatementNotToBeVisitedStops + " ) ");
			}
			
			if (filterNotToBeDelivered)
			{
				// Stops with status 4 are left out of the not-to-be-delivered list even when the
				// clause matches.
				sqlStatement = sqlStatement.concat(
						new StringBuilder(" AND ( ")
						                           .append(sqlStatementNotToBeVisitedStops)
						                           .append(" ) ")
						                           .append(" AND  A.status != ")
						                           .append(4)
						                           .append(" ").toString());
			}
			
			// Caller criteria go last, so their bind values start at whatever idx is reached after
			// the filter values.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			if(deliveredForRcID > -1)
			{
				// The select-list non-business-day check comes first in the SQL text, so its date
				// and close status 3 are bound before the filter's own pair.
				stmt.setDate(idx++, drivingDate);
				stmt.setLong(idx++, 3L);
				
				stmt.setDate(idx++, drivingDate);
				stmt.setLong(idx++, 3L);
				
				stmt.setLong(idx++, pnStatusID);
				stmt.setLong(idx++, woStatusID);
				
				// This must follow the same setting that added the invoice-header check to the
				// SQL, or every later value shifts by one.
				if (settlementActive)
				{
					stmt.setLong(idx++, inStatusID);
				}
				
				// Parameters for the standard delivery line and temporary stop check
				if (deleteNotVisitedStops != 3)
				{
					// The order must follow the placeholders in the temporary-stop SQL exactly:
					// dates, four weeks, the year/week pairs, then the date range.
					stmt.setDate(idx++, drivingDate); 
					stmt.setDate(idx++, drivingDate); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, yearNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, yearNo);
					stmt.setLong(idx++, yearNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, yearNo); 
					stmt.setDate(idx++, drivingDate); 
					stmt.setDate(idx++, drivingDate);
				}
				// Parameters for the fixed-price standard delivery line check
				else
				{
					stmt.setDate(idx++, drivingDate); //SDL
					stmt.setDate(idx++, drivingDate); //SDL
					
					// Second count, including the season week
					stmt.setDate(idx++, drivingDate); //SDL
					stmt.setDate(idx++, drivingDate); //SDL
					stmt.setLong(idx++, weekNo);
				}
				
				// Customer delivery day
				stmt.setLong(idx++, dayNo);
				
				// Product list per customer
				stmt.setDate(idx++, drivingDate); //PLPC
				stmt.setDate(idx++, drivingDate); //PLPC
			}
			
			if (sqlWhere != null)
			{
				doBindVariables(idx, stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			// The fetch size is only a starting capacity. The list grows as rows are read.
			al =  new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				// Required parameters
				long id = rs.getLong(1); // ID
				// Column 1 is the ID, which has already been read, so reading starts at column 2.
				int index = 1;
				index++;
				// Minimal info
				if(minimalInfo == true)
				{
					StopVO stopVO = new StopVO(id);
					stopVO.setStopNo(rs.getInt(index++)); // Stop number
					stopVO.setCustomerNo(rs.getLong(index++)); // Customer number
					stopVO.setCustomerName(rs.getString(index++)); // Customer Name
					// This column exists only when deliveredForRcID > -1. Without it, reading
					// column 5 fails or returns a different value.
					stopVO.setOnNonBusinessDay(rs.getString(index++).equalsIgnoreCase("Y")); // On non-business day
					al.add(stopVO);
				}
				else // Full info
				{
					Stop stop = new Stop(id);
					long routeControlID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setRouteControl(null);
					}
					else
					{
						stop.setRouteControl(new RouteControl(routeControlID));
					}
					long routeStopID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setRouteStop(null);
					}
					else
					{
						stop.setRouteStop(new RouteStop(routeStopID));
					}
					long customerID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setCustomer(null);
					}
					else
					{
						stop.setCustomer(new Customer(customerID));
					}
					stop.setStopNumber(rs.getInt(index++)); // Stop number
					stop.setArrivalTime(rs.getTime(index++));
					stop.setDepartureTime(rs.getTime(index++));
					stop.setTravelMinutes(rs.getInt(index++));
					stop.setVisitMinutes(rs.getInt(index++));
					stop.setRouteListInstructions(
							getStrFromReader(rs.getCharacterStream(index++)));
					stop.setSystemUserID(rs.getLong(index++));
					stop.setTimestamp(rs.getTimestamp(index++));
					// The customer object is created above from CUSTOMER_LINK_ID. The inner join
					// on CUSTOMER means that ID is present on every returned row.
					stop.getCustomer().setNumber(rs.getLong(index++)); // Customer No
					stop.getCustomer().setName(rs.getString(index++)); // Customer Name
					stop.getCustomer().setDateInactive(rs.getDate(index++));
					stop.getCustomer().setRouteAssistantOnSiteSoilScan((rs.getString(index++).equalsIgnoreCase("Y")? true : false));
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++)); // Address - street
					stop.getCustomer().getVisitAddress().setCity(rs.getString(index++)); // Address - city
					stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++)); // Address - Zip code
					stop.getCustomer().getVisitAddress().setCounty(rs.getString(index++)); // Address - county
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++)); // Address - street 2
					long moveToStopID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setMoveToStop(null);
					}
					else
					{
						// Each moved stop runs extra queries on the same transaction for its data
						// and its route control, so large results cost more round trips.
						stop.setMoveToStop(new Stop(moveToStopID));
						loadInfo(trans, stop.getMoveToStop());
						getRouteControlInfo(trans, stop.getMoveToStop().getRouteControl());
					}
					// The move-out stop is looked up by this stop's ID and is not read from the
					// result set, so the column index does not change.
					stop.setMoveOutStop(getMoveOutStop(trans, stop.getID()));
					if(stop.getMoveOutStop() != null)
					{
						getRouteControlInfo(trans, stop.getMoveOutStop().getRouteControl());
					}
					stop.setStatus(rs.getInt(index++)); // Status
					stop.setDeliveryFee(rs.getInt(index++)); // Charge for delivery fee

					if(stop.getRouteStop() != null)
					{
						stop.getRouteStop().setActiveDate(rs.getDate(index++)); // Route stop - date active
						stop.getRouteStop().setInactiveDate(rs.getDate(index++)); // Route stop - date inactive
						stop.getRouteStop().setRoute(new Route(rs.getLong(index++))); // Route ID
						stop.getRouteStop().getRoute().setRouteNumber(rs.getInt(index++)); // Route - Route No
						stop.getRouteStop().getRoute().setDescription(rs.getString(index++)); // Route - Desc. 
					}
					else
					{
						// These five steps skip the route stop dates, route ID, number and
						// description, keeping the index in line when there is no route stop.
						index++;
						index++;
						index++;
						index++;
						index++;
					}
					long deliveryPointID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setDeliveryPoint(null);
						// These eight steps skip the delivery point code, description, address ID
						// and the five address fields.
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
					}
					else
					{
						stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
						stop.getDeliveryPoint().setCode(rs.getString(index++));
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(index++)); // Address - street
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(index++)); // Address - city
						stop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(index++)); // Address - Zip code
						stop.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(index++)); // Address - county
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(index++)); // Address - street 2
					}
					long reasonCodeID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setReasonCode(null);
						// This skips the reason code column left unread when there is no reason
						// code.
						index++;
					}
					else
					{
						stop.setReasonCode(new ReasonCode(reasonCodeID));
						stop.getReasonCode().setCode(rs.getString(index++));
					}
					stop.getCustomer().setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
					stop.getCustomer().getCommunicationMethod().setCode(rs.getString(index++));
					stop.setContainerNumber(rs.getString(index++));
					stop.setSoilCountStartDate(rs.getTimestamp(index++));
					
					stop.setInscanStartDate(rs.getTimestamp(index++));
					String ranking =  rs.getString(index++);
					if(!rs.wasNull())
					{
						// The ranking ID is not selected, so -1 is used and only the ranking text
						// is carried.
						stop.getCustomer().setCustomerRanking(new CustomerRanking(-1));
						stop.getCustomer().getCustomerRanking().setRanking(ranking);
					}
					stop.setServices(rs.getInt(index++));
					
					stop.setUnloadingStatus(rs.getInt(index++));
					stop.setSortingStatusBag(rs.getInt(index++));
					stop.setNoOfBagsGenerated(rs.getInt(index++));
					stop.setNoOfBagsProcessed(rs.getInt(index++));
					// The difference is derived here and not queried, for example 10 generated
					// minus 7 processed gives 3 not processed.
					stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());

					stop.setNoOfBagsReceived(rs.getInt(index++));
					stop.setNoOfBagsSorted(rs.getInt(index++));
					// For example, 12 received and 9 sorted leave 3 to sort.
					stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
					
					stop.setNoOfBagsToBeReturned(rs.getInt(index++));
					stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
					stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned()
							                         - stop.getNoOfBagsToBeReturnedSorted());
					stop.setStopType(rs.getInt(index++));
					stop.setScrutinyStatus(rs.getInt(index++));
					long contactPersonID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setContactPerson(null);
						// These two steps skip the contact person number and name.
						index++;
						index++;
					}
					else
					{
						stop.setContactPerson(new ContactPerson(contactPersonID));
						stop.getContactPerson().setContactPersonNumber(rs.getInt(index++));
						stop.getContactPerson().setName(rs.getString(index++));
					}
					
					// This is the count of packing notes for the stop. Any value above zero marks
					// them as generated.
					stop.setPackingNoteGenerated(rs.getInt(index++) > 0);
					
					if (isSettlementActive)
					{
						stop.setNoOfInvoices(rs.getInt(index++));
						// The invoice header is loaded only when exactly one invoice exists for
						// the route control and customer, so the single lookup by those two IDs is
						// unambiguous.
						if ((stop.getNoOfInvoices() == 1)
							&& (stop != null)
							&& (stop.getRouteControl() != null)
							&& (stop.getCustomer() != null))
						{
							// check if the stop has an invoice header (we know there is single invoice 
							// for this stop)
							InvoiceHeader ih = getInvoiceHeaderForStopAndCustomer(
									trans, stop.getRouteControl().getID(), stop.getCustomer().getID());
							if (ih != null)
							{
								stop.setInvoiceHeaders(new ArrayList<InvoiceHeader>());
								stop.getInvoiceHeaders().add(ih);
							}
						}
					}
					
					// The flag column is present only when the non-business-day CASE was added to
					// the select list, and only after the invoice count.
					if(deliveredForRcID > -1)
					{
						stop.setOnNonBusinessDay(rs.getString(index++).equalsIgnoreCase("Y"));
					}
					if(hasKNT)
					{
						stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
					}
					al.add(stop);
				}
			}
		}
		catch (SQLException e)
		{
			// When the handler returns without throwing, the list reflects only the rows read
			// before the failure, or is null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// This runs on every path, including the early NO_DATA_FOUND throw.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
