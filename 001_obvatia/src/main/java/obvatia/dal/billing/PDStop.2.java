package obvatia.dal.billing;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

	private IPDContactPersonFunction pdContactPersonFunction;

	@Override
	public ArrayList loadStopInfoForHHT(final Transaction trans,
	                                    final RouteControl rc,
	                                    final boolean loadInfoPDAEU,
	                                    final boolean loadNavFields) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtDetail = null;
		PreparedStatement stmtCP = null;
		PreparedStatement stmtCall = null;
		ResultSet rs = null;
		ResultSet rsDetail = null;
		ResultSet rsCP = null;
		ResultSet rsCall = null;
		ArrayList al = null;
		try {
			String sqlStatement =
			        "select S.STOP_ID, " +
			        "S.ROUTESTOP_ID, " +
			        "S.STOPNUMBER, " +
			        "S.ARRIVALTIME, " +
			        "S.DEPARTURETIME, " +
			        "S.TRAVELMINUTES, " +
			        "S.VISITMINUTES, " +
			        "S.ROUTELISTINSTRUCTIONS, " +
			        "S.SYSTEMUSER_ID, " +
			        "S.TIMESTAMP, " +
			        "S.CUSTOMER_LINK_ID, " +
			        "CUST.CUSTOMERNUMBER, " +
			        "CUST.NAME, " +
			        "CUST.VISITADDRESS_ID, " +
			        "ADDR.STREET, " +
			        "ADDR.STREET2, " +
			        "ADDR.CITY, " +
			        "ADDR.STATE, " +
			        "ADDR.ZIPCODE, " +
			        "CP.CONTACTPERSON_ID, " +
			        "CP.NAME, " +
			        "CP.PHONE, " +
			        "CP.MOBILEPHONE, " +
			        "CUST.SIGNATUREREQUIRED, " +
			        "CUST.LOCKERMANAGEMENT , " +
			        "RS.ROUTELISTINSTRUCTIONS, " +
			        "S.STATUS,  " +
			        "CR.CUSTOMERRANKING_ID, " +
			        "CR.RANKING , " +
			        "S.DELIVERYPOINT_ID , " +
			        "CRI.ROUTEDESCRIPTION , " +
			        "S.REASONCODE_ID  , " +
			        "CUST.SUPPRESSPRINTDELNOTE, " +
			        "DP.DELIVERYADDRESS_ID, ADRD.STREET, ADRD.STREET2, ADRD.CITY, ADRD.STATE, ADRD.ZIPCODE,  " +
			        "CC.CODE , RS.STOPTYPE,  cust.phoneno, routeassistantonsitesoilscan " +
					(loadNavFields
							?   ", rtrim(substr(extract_housenr(ADDR.address_id," +
					            "CC.code),1,30)),  " +
					            " rtrim(substr(extract_housenr(ADDR.address_id,CC.code),31," +
					            "5)) ||  rtrim(substr(extract_housenr(ADDR.address_id,CC.code),36" +
								",6)),  " +
					            "rtrim(substr(extract_housenr(ADRD.address_id,CC.code),1,30)),  " +
					            " rtrim(substr(extract_housenr(ADRD.address_id,CC.code),31,5)) ||  rtrim(substr(extract_housenr(ADRD.address_id,CC.code),36,6))"
							: "" ) +
					" , CUST.states_id, CUST.chargelosscharge, CUST.paymentmethod " +

					"  from STOP S\n" +
			        "    left outer join (ROUTESTOP RS \n" +
			        "    left outer join CONTACTPERSON CP  \n" +
			        "         on (RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) )\n" +
			        "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID \n" +
			        "  left outer join(DELIVERYPOINT DP\n" +
			        "  left outer join ADDRESS ADRD\n" +
			        "    on DP.DELIVERYADDRESS_ID = ADRD.ADDRESS_ID) on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID, CUSTOMER CUST\n" +
			        "  left outer join customerrouteinfo cri\n" +
			        "    on cri.customer_id = cust.customer_id\n" +
			        "  left outer join customerranking cr\n" +
			        "    on cr.customerranking_id = cust.customerranking_id, ADDRESS ADDR,\n" +
			        " COUNTRY CC\n" +
			        " where S.ROUTECONTROL_ID = ?\n" +
			        "   and S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n" +
			        "   and CUST.VISITADDRESS_ID = ADDR.ADDRESS_ID\n" +
			        "   and S.STATUS != ?\n" +
			        "   and S.STATUS != ?\n" +
			        "   AND CC.COUNTRY_ID = CUST.COUNTRY_ID\n" +
			        " order by S.STOPNUMBER\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			// These two status values are bound as literals and left out of the route list. Every
			// other stop status is returned.
			stmt.setLong(2, 1L);
			stmt.setLong(3, 2L);

			if (loadInfoPDAEU) {
				// These three per-customer statements are prepared once, before the main loop, and
				// reused for every stop row. They exist only when loadInfoPDAEU is set, and every
				// use below sits behind the same flag.
				stmtDetail = con.prepareStatement("select  " +
						"CST.CUSTOMERSURVEYTYPE_ID  " +
						"from CUSTOMERSURVEYTYPE CST , " +
						"surveyType " +
						"where  CST.CUSTOMER_ID = ? and " +
						"  CST.NEXTSURVEYDATE <= ? and " +
						"surveyType.surveyType_id = CST.surveyType_id and  " +
						"  surveyType.EXPORTTOROUTEASSISTANT = 'Y' ");

				stmtCP = con.prepareStatement(" SELECT CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.PHONE, CP.MOBILEPHONE, \n" +
						"       CPF.CONTACTPERSONFUNCTION_ID\n" +
						"       FROM CONTACTPERSON CP , CONTACTPERSONFUNCTION CPF WHERE\n" +
						"       CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID \n" +
						"       AND CP.ACTIVE = 'Y' \n" +
						"       AND CP.CUSTOMER_ID  = ?");

				stmtCall = con.prepareStatement(" SELECT C.CALLNUMBER, C.FOLLOWUPNOTES, C.NEWDATE, C.STATUS, C.CONTACTNOTES , C.CONTACTPERSON_ID,\n" +
							" C.CONTACTCATEGORY_ID , CC.CODE, CP.CONTACTPERSONNUMBER \n" +
							" FROM CONTACT C left outer join contactperson cp on (cp.contactperson_id = c.contactperson_id )\n" +
							"     , CONTACTCATEGORY CC  WHERE \n" +
							"     C.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID AND \n" +
							"     C.CUSTOMER_LINK_ID  = ? AND \n" +
							"       C.STATUS <> 4 AND C.SHOWONROUTELIST = ? and C.NEWDATE <= ? ");
			}

			rs = stmt.executeQuery();

			// The fetch size is only used as an initial capacity hint. The list still grows to
			// hold every row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));
				long id = rs.getLong(2);
				// wasNull must be checked right after getLong on the same column, because getLong
				// returns 0 for SQL NULL. An absent route stop would otherwise become
				// RouteStop(0).
				if (rs.wasNull()) {
					stop.setRouteStop(null);
				} else {
					stop.setRouteStop(new RouteStop(id));
				}

				stop.setStopNumber(rs.getInt(3));
				stop.setArrivalTime(rs.getTime(4));
				stop.setDepartureTime(rs.getTime(5));
				stop.setTravelMinutes(rs.getInt(6));
				stop.setVisitMinutes(rs.getInt(7));
				stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
				stop.setSystemUserID(rs.getLong(9));
				stop.setTimestamp(rs.getTimestamp(10));
				stop.setCustomer(new Customer(rs.getLong(11)));
				stop.getCustomer().setNumber(rs.getLong(12));
				stop.getCustomer().setName(rs.getString(13));

				if (stop.getRouteStop() != null) {
					// Column 41 (RS.STOPTYPE) comes from the left-joined ROUTESTOP. It is read
					// only when a route stop exists, so a missing route stop never gets a stop
					// type of 0.
					stop.getRouteStop().setStopType(rs.getInt(41));
				}

				long idDP = rs.getLong(30);
				if (rs.wasNull()) {
					stop.setDeliveryPoint(null);
				} else {
					stop.setDeliveryPoint(new DeliveryPoint(idDP));
				}
				// The stop's address comes from the delivery point's address when
				// DELIVERYADDRESS_ID (column 34) is non-null, and from the customer's visit
				// address otherwise. The navigation columns follow the same choice: 44/45 are
				// built from ADDR and 46/47 from ADRD.
				if (rs.getString(34) == null) {
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(14)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(15));
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(16));
					stop.getCustomer().getVisitAddress().setCity(rs.getString(17));
					stop.getCustomer().getVisitAddress().setState(rs.getString(18));
					String zipCode = rs.getString(19);
					// A null zip code is stored as an empty string instead of null.
					if (rs.wasNull()) {
						stop.getCustomer().getVisitAddress().setZipCode("");
					} else {
						stop.getCustomer().getVisitAddress().setZipCode(zipCode);
					}

					if(loadNavFields) {
						stop.setStreetNav(rs.getString(44));
						stop.setHouseNav(rs.getString(45));
					}
				} else {
					// This branch runs only when column 34 is non-null. That value comes from the
					// left join on DELIVERYPOINT, so the delivery point was set just above from a
					// non-null column 30.
					stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(34)));
					stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(35));
					stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(36));
					stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(37));
					stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(38));
					String zipCode = rs.getString(39);
					if (rs.wasNull()) {
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode("");
					} else {
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
					}

					if (loadNavFields) {
						stop.setStreetNav(rs.getString(46));
						stop.setHouseNav(rs.getString(47));
					}
				}
				id = rs.getLong(20);
				if (!rs.wasNull()) {
					stop.setContactPerson(new ContactPerson(id));
					stop.getContactPerson().setName(rs.getString(21));
					stop.getContactPerson().setPhone(rs.getString(22));
					stop.getContactPerson().setMobilePhone(rs.getString(23));
				}

				if (loadInfoPDAEU) {
					stmtDetail.setLong(1, stop.getCustomer().getID());
					stmtDetail.setDate(2, rc.getDrivingDate());
					// The result set from the previous stop is closed before the statement is
					// executed again. Only the last one is left open for the finally block.
					if (rsDetail != null) {
						rsDetail.close();
					}
					rsDetail = stmtDetail.executeQuery();
					// Only whether a row exists matters here. Any survey type due on or before the
					// driving date and marked for export flags the stop.
					if (rsDetail.next()) {
						stop.setSatisfacSurvey(true);
					} else {
						stop.setSatisfacSurvey(false);
					}

					stmtCP.setLong(1, stop.getCustomer().getID());
					if (rsCP != null) {
						rsCP.close();
					}
					rsCP = stmtCP.executeQuery();
					ArrayList<ContactPerson> cpList = new ArrayList<ContactPerson>();
					while (rsCP.next()) {
						ContactPerson cp = new ContactPerson(rsCP.getLong(1));
						cp.setContactPersonNumber(rsCP.getInt(2));
						cp.setName(rsCP.getString(3));
						cp.setPhone(rsCP.getString(4));
						cp.setMobilePhone(rsCP.getString(5));
						cp.setContactPersonFunction(new ContactPersonFunction(rsCP.getLong(6)));
						// The function details are loaded inside the loop that reads rsCP, using
						// the same transaction. This is one extra lookup per contact person.
						pdContactPersonFunction.loadInfo(trans, cp.getContactPersonFunction());
						cpList.add(cp);
					}
					stop.setContactPersons(cpList);

					stmtCall.setLong(1, stop.getCustomer().getID());
					// This call list is restricted to contacts flagged for the route list and due
					// on or before the driving date. Contacts with status 4 are excluded by the
					// SQL.
					stmtCall.setString(2, "Y");
					stmtCall.setDate(3, rc.getDrivingDate());
					if (rsCall != null) {
						rsCall.close();
					}
					rsCall = stmtCall.executeQuery();
					ArrayList<Contact> callList = new ArrayList<Contact>();
					while (rsCall.next()) {
						Contact call = new Contact();
						call.setCallNumber(rsCall.getLong(1));
						call.setFollowUpNotes(rsCall.getString(2));
						call.setNewDate(rsCall.getDate(3));
						call.setStatus(rsCall.getInt(4));
						call.setContactNotes(rsCall.getString(5));
						long cpID = rsCall.getLong(6);
						if (!rsCall.wasNull()) {
							call.setContactPerson(new ContactPerson(cpID));
							call.getContactPerson().setContactPersonNumber(rsCall.getInt(9));
						} else {
							call.setContactPerson(null);
						}
						long ccID = rsCall.getLong(7);
						if (!rsCall.wasNull()) {
							call.setContactCategory(new ContactCategory(ccID));
							call.getContactCategory().setCode(rsCall.getString(8));
						} else {
							call.setContactCategory(null);
						}
						callList.add(call);
					}
					stop.setCalls(callList);

					// The customer ranking is filled only in PDA mode, although CR columns 28 and
					// 29 are selected in every case.
					long idRanking = rs.getLong(28);
					if (!rs.wasNull()) {
						// filling customer ranking
						stop.getCustomer().setCustomerRanking(new CustomerRanking(idRanking));
						stop.getCustomer().getCustomerRanking().setRanking(rs.getString(29));
					}
				}

				// These customer flags are stored as 'Y'. Null or any other value becomes false.
				stop.getCustomer().setSignatureRequired("Y".equals(rs.getString(24)));
				stop.getCustomer().setLockerManagement("Y".equals(rs.getString(25)));
				stop.setStatus(rs.getInt(27));

				// Id -1 marks a route info object that carries only the description from the left
				// join. It does not reference a stored CUSTOMERROUTEINFO row.
				stop.getCustomer().setCustomerRouteInfo(new CustomerRouteInfo(-1));
				stop.getCustomer().getCustomerRouteInfo().setRouteDescription(rs.getString(31));

				long idReason = rs.getLong(32);
				if (!rs.wasNull()) {
					stop.setReasonCode(new ReasonCode(idReason));
				} else {
					stop.setReasonCode(null);
				}
				stop.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(33)));

				// The country is built with id -1 and carries only the code from column 40.
				stop.getCustomer().setCountry(new Country(-1, rs.getString(40), ""));
				stop.getCustomer().setPhoneNo(rs.getString(42));

				stop.getCustomer().setRouteAssistantOnSiteSoilScan(
			        "Y".equals(rs.getString(43)));

				// the four navigation columns shift the trailing customer columns
				if(loadNavFields) {
					stop.getCustomer().setStates(new States(rs.getLong(48)));
					stop.getCustomer().setChargeLossCharge(
				        "Y".equals(rs.getString(49)));
					stop.getCustomer().setPaymentMethod(rs.getInt(50));
				} else {
					// Without the four navigation columns, STATES_ID, CHARGELOSSCHARGE and
					// PAYMENTMETHOD sit at positions 44 to 46; with them they move to 48 to 50.
					// Any column added to the select must keep both branches in step.
					stop.getCustomer().setStates(new States(rs.getLong(44)));

					stop.getCustomer().setChargeLossCharge(
				        "Y".equals(rs.getString(45)));
					stop.getCustomer().setPaymentMethod(rs.getInt(46));
				}

				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Every result set and statement is closed here, whichever branch ran. The null checks
			// cover the statements that are prepared only in PDA mode.
			try {
				DbUtils.close(rs, stmt);
				if (rsDetail != null) {
					rsDetail.close();
				}
				if (stmtDetail != null) {
					stmtDetail.close();
				}
				if (rsCP != null) {
					rsCP.close();
				}
				if (stmtCP != null) {
					stmtCP.close();
				}
				if (rsCall != null) {
					rsCall.close();
				}
				if (stmtCall != null) {
					stmtCall.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public ArrayList loadStopInfoForHHT(final Transaction trans,
	                                    final long routeControlID) throws ServerArchipelException {
		// This delegates to the three-argument overload, not the four-argument one shown above.
		return loadStopInfoForHHT(trans, new RouteControl(routeControlID), false);
	}

	@Override
	public ArrayList getCollection(final Transaction trans,
	                               final SelectionCriteria sc) throws ServerArchipelException {
		// Defaults are full info, no delivered-for route control (-1), and not a to-be-delivered
		// stop.
		return getCollection(trans, sc, false, -1, false);
	}

	@Override
	public ArrayList getCollection(final Transaction trans,
	                               final SelectionCriteria sc,
	                               final boolean minimalInfo,
	                               final long deliveredForRcID,
	                               final boolean isToBeDeliveredStop)
	throws ServerArchipelException
	{
		return getCollection(trans, sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, false);
	}
}
