/*
 * Persists and queries route stops: ROUTESTOP rows that place a customer, optionally with a
 * contact person and delivery point, on a route at a stop number for an active-to-inactive date
 * range. The constructor gives PDPOSequence the insert, update and delete SQL. storeAll writes a
 * route's child list by db flag and calls the hooks overridden here around each write. Those hooks
 * keep dependent data in step: they create Stop rows for open route controls, delivery schemes per
 * stop and opening hours, and they cancel or add stops when dates change. The other methods are
 * queries that fill RouteStop objects only partly, plus a few direct updates, mostly on the
 * caller's Transaction.
 */
package obvatia.dal.delivery;
import obvatia.bl.billing.BillingService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.PDPOChild;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryPointOpeningHour;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RouteStopUniqueConstrException;
import obvatia.exceptions.ServerArchipelException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import java.sql.Date;
import java.sql.ResultSet;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.util.Calendar;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.CustomerActivities;
import java.util.HashMap;
import obvatia.bl.DescriptionObject;
import obvatia.bl.session.AppServer;
import obvatia.dal.TransactionManager;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.StandardDeliveryLine;
import java.sql.CallableStatement;
import java.util.Map;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {
	
	/**
	 * Checks whether a route stop's sort batch may change and moves sort batch contents. It is
	 * called from actionsBeforeRemove and actionsBeforeStore, and only when a sorting module is
	 * installed.
	 */
	private  DeliveryService deliveryService;
	/**
	 * Supplies minimal customer info in load. It also supplies the customer column list and the
	 * row reader used by getRouteStopsAtCustomersToDeliver, which reads customer data from the
	 * column offset it is given.
	 */
	private IPDCustomer pdCustomer;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDContactPerson pdContactPerson;
	/**
	 * Loads route and return-route info during load, remove and store checks. In
	 * createDeliverySchemesPerStop it loads the full route, because the driving day comes from it.
	 */
	private IPDRoute pdRoute;
	private IPDDay pdDay;
	private IPDAddress pdAddress;
	/**
	 * Creates delivery-scheme-per-stop rows after a create. It also looks up the highest-frequency
	 * scheme per stop and day whenever route stops are loaded.
	 */
	private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private IPDDeliveryScheme pdDeliveryScheme;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	/**
	 * Reads, creates, stores or removes the single delivery point opening hour that a route stop
	 * carries for its route's driving day.
	 */
	private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
    /**
     * Loads a route stop's specific sort batch definition: with loadInfo in loadAll and with a
     * full load in load.
     */
    private IPDSortBatchDefinition pdSortBatchDefinition;
    /**
     * Creates the Stop rows that addStops builds for each route control.
     */
    private IPDStop pdStop;
    /**
     * Loads, stores and creates standard delivery lines when endStandardDeliveries splits a line.
     */
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
	/**
	 * Per-route select ordered by stop number, built once in the constructor. Its column list is
	 * shorter than TABLE_FIELDS: it has no route_id (that column is in the where clause),
	 * containerno or movedroutestop_id.
	 */
	private final String LOAD_ALL;
	/**
	 * Cancels stops through cancelStop when actionsBeforeStore shortens a route stop's active
	 * period.
	 */
	private BillingService billingService;
	
	/**
	 * Builds the SQL for the superclass. The insert has 22 placeholders, bound in column order by
	 * create(conn, ...). The update sets 23 columns, adding movedroutestop_id, and takes the key
	 * as a 24th placeholder, matching store(conn, ...). Adding a column means changing the SQL and
	 * the matching setter positions together.
	 */
	public PDRouteStop() {
		super("insert into ROUTESTOP "
			  + "(routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id " +
			              "\t, soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes, " +  
			              " specificsortbatchdefinition_id, expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive)  values "
			  + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?, ?, ?)",

			  "update ROUTESTOP set "
			  + "routestop_id = ?, route_id = ?, stopnumber = ?, customer_id = ?, contactperson_id = ?, " +
				" \tdeliverypoint_id = ?, soiltickets = ?, routelistinstructions = ?, returnroute_id = ?, " +
				"systemuser_id = ?, timestamp = ?, " + 
				" \tstoptype = ?, travelminutes = ?, serviceminutes = ?, specificsortbatchdefinition_id = ?, expectedsortpercentage = ? , " +
				"containerno = ?, chargedeliveryfee = ?, instructionsStartDate = ?, instructionsEndDate = ?, " +
				"dateactive = ?, dateinactive = ?, movedroutestop_id = ? " +
				"  where routestop_id = ?",

			  "delete from ROUTESTOP where routestop_id = ?");

		// load reads columns by their position in this list, from 1 for routestop_id to 23 for
		// MOVEDROUTESTOP_ID. Reordering or inserting a column therefore shifts every getter in
		// load.
		TABLE_FIELDS = " routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id " + 
		                " , soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes" + 
		                  " , specificsortbatchdefinition_id  , expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, MOVEDROUTESTOP_ID ";

		// Reads one row by id with the TABLE_FIELDS columns, in the same order.
		LOAD = "select "
			+ TABLE_FIELDS 
			+ "from ROUTESTOP where routestop_id = ? ";
		LOAD_ALL = 
				"select "
				+ "routestop_id, stopnumber, customer_id, contactperson_id, deliverypoint_id, soiltickets, " +
				   "routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype" + 
				   " , travelminutes, serviceminutes" + 
                   " , specificsortbatchdefinition_id  , expectedsortpercentage, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive "
				+ "from routestop "
				+ "where route_id = ? order by stopnumber ";
	
		// Row lock query for one route stop's user and timestamp, with the SQL dialect chosen by
		// getLockAndGetUpdateInfo.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		}
	
	/**
	 * Adapter used by storeAll. It replaces the route with a bare Route holding only parentID, so
	 * the route_id written is always the parent's, then binds through the public store. Any
	 * non-SQL exception from that call is caught and dropped, so this method only ever throws
	 * SQLException.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, RouteStop po
			, long sysUserID)
		throws SQLException {
		po.setRoute(new Route(parentID));
		try {
			store(null, stmt, po, sysUserID);
		} catch (SQLException sqle) {
			throw sqle;
		} catch (Exception e) {
			// never must get here
		}
	}
	
	/**
	 * Binds all 24 update parameters from the route stop and runs the update. Customer and return
	 * route must be set, since their ids are read without a null check. Contact person, delivery
	 * point, specific sort batch definition and moved route stop are optional and written as NULL
	 * when absent. Unlike create, null dates are passed on as given rather than replaced by
	 * defaults.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
		RouteStop rs = obj;
		stmt.setLong(1, rs.getID());
		stmt.setLong(2, rs.getRoute().getID());
		stmt.setInt(3, rs.getStopNumber());
		stmt.setLong(4, rs.getCustomer().getID());
	    if (rs.getContactPerson() == null) {
	    	stmt.setNull(5, Types.NUMERIC);
	    } else {
			stmt.setLong(5, rs.getContactPerson().getID());
	    }
		if (rs.getDeliveryPoint() == null) {
			stmt.setNull(6, Types.NUMERIC);
		} else {
			stmt.setLong(6, rs.getDeliveryPoint().getID());
		}
		stmt.setInt(7, rs.getSoilTickets());
		// The instructions are bound through a character stream sized to the string length, which
		// lets long CLOB text be written. A null string becomes a CLOB NULL.
		if (rs.getRoutListInstructions() != null) {
			stmt.setCharacterStream(8, new StringReader(rs.getRoutListInstructions())
					, rs.getRoutListInstructions().length());
		} else {
			stmt.setNull(8, Types.CLOB);
		}
		stmt.setLong(9, rs.getReturnRoute().getID());

		// The user passed in and the current server time are stamped on every update; the user id
		// and timestamp carried by the object are not written.
		stmt.setLong(10, sysUserID);
		stmt.setTimestamp(11, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(12, rs.getStopType());
		stmt.setInt(13, rs.getTravelMinutes());
		stmt.setInt(14, rs.getServiceMinutes());
		if (rs.getSpecificSortBatchDefinition() == null) {
			stmt.setNull(15, Types.NUMERIC);
		} else {
		    stmt.setLong(15, rs.getSpecificSortBatchDefinition().getID());
		}
		stmt.setInt(16, rs.getExpectedSortPercentage());

		
		stmt.setString(17, rs.getContainerNumber());

		stmt.setInt(18, rs.getDeliveryFee()); 
        
		stmt.setDate(19, rs.getInstructionsStartDate());
		stmt.setDate(20, rs.getInstructionsEndDate());
		
		stmt.setDate(21, rs.getActiveDate());
		stmt.setDate(22, rs.getInactiveDate());
		if (rs.getMovedRouteStop() == null) {
			stmt.setNull(23, Types.NUMERIC);
	    } else {
			stmt.setLong(23, rs.getMovedRouteStop().getID());
	    }
		
		// Position 24 is the where-clause key. It repeats the id bound at position 1, so the key
		// column is rewritten with its own value.
		stmt.setLong(24, obj.getID());

		int rows = stmt.executeUpdate();
		// A zero row count means no ROUTESTOP row has this id. Raising NO_DATA_FOUND as the error
		// code lets ExceptionHandlerServer treat this like any missing row.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}		
	}
	
	/**
	 * Writes a route's route stops in one pass, acting on each object's db flag: 'I' inserts, 'U'
	 * updates, 'D' deletes, and other flags are skipped. A null or empty list returns at once. The
	 * list is sorted with PDPOChild.ChildComparator before any write, so the write order follows
	 * that comparator, not the caller's. Side hooks run unless the session is a conversion or
	 * onlyInfo is set. The exception is the removal hook, which runs for every 'D'.
	 */
	@Override
	public void storeAll(Transaction trans, long parentID, ArrayList<RouteStop> objectList
											, boolean onlyInfo)
		throws ServerArchipelException { 
		if (objectList == null || objectList.size() < 1) return;
		Collections.sort(objectList, new PDPOChild.ChildComparator());
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null, stmtStore = null
                        , stmtRemove = null
		                  , lock_on_customer = null;
		RouteStop rs = null;
		try {
			// With a real parent id, every existing stop row of the route is locked first. Two
			// concurrent storeAll calls on the same route therefore serialize before any stop
			// number is moved. The result set is never read; only the lock matters.
			if (parentID > -1) {
		      lock_on_customer = con.prepareStatement(getLockOnRouteID());
		      lock_on_customer.setLong(1, parentID);
		      lock_on_customer.executeQuery();
       		}
			// The three statements are prepared once and reused for every element and for the
			// second pass over parked rows.
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			stmtRemove = con.prepareStatement(REMOVE);
			
			// Stop numbers that clash on a unique index are first parked above the highest one in use
			ArrayList conflicts = new ArrayList();
			// Parking numbers start above 900000 or above the highest stop number in the list,
			// whichever is higher. Example: list stop numbers 1, 4 and 12 give nextStop 900001,
			// while a list holding 900010 gives 900011. Each parked row takes the next number, so
			// two clashes use 900001 and 900002.
			int nextStop = 900000;
			Iterator it = objectList.iterator();
			while (it.hasNext()) {
				rs = (RouteStop)it.next();
				if (nextStop < rs.getStopNumber()) {
					nextStop = rs.getStopNumber();
				}
			}
			nextStop++;
			
			it = objectList.iterator();
			while (it.hasNext()) {
				rs = (RouteStop)it.next();
				switch (rs.getDbFlag()) {
			  	case 'I' :
						try {
							// A unique or primary key clash re-runs the insert under a parking
							// number. create fetches a fresh id on every call, so the retry gets a
							// new id. The object's own stop number is restored right after the
							// retry, and the row is queued for the second pass that moves it back.
							create(stmtCreate, parentID, rs, sysUserID);
						} catch (SQLException sqle) {
							if ((sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX)
									|| (sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)) {
								int savStop = rs.getStopNumber();
								rs.setStopNumber(nextStop);
								nextStop++;
								create(stmtCreate, parentID, rs, sysUserID);
								rs.setStopNumber(savStop);
								conflicts.add(rs);							
							} else {
								throw sqle;
							}
						}
						// actionsAfterCreate sees the restored stop number. Stop rows created for
						// route controls therefore carry the intended number even while the
						// ROUTESTOP row is still parked.
						if (! getSession().isConversion()
								&& ! onlyInfo) {
					    	actionsAfterCreate(trans, rs);
						}
						
						break;
				case 'U' :
						 try {
						    // actionsBeforeStore must run before the update, because it reloads
						    // the stored row to compare old and new dates.
						    if (! getSession().isConversion()
								   && ! onlyInfo) { 
								actionsBeforeStore(trans, rs);
							}	
					    	store(stmtStore, parentID, rs, sysUserID);
						 } catch (SQLException sqle) {
							// Same parking as for inserts, done through the update statement. The
							// row is updated under the parking number and queued to be stored
							// again under its own number.
							if ((sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX)
									|| (sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)) {
								int savStop = rs.getStopNumber();
								rs.setStopNumber(nextStop);
								nextStop++;
								store(stmtStore, parentID, rs, sysUserID);
								rs.setStopNumber(savStop);
								conflicts.add(rs);							
							} else {
								throw sqle;
							}
						}
						if (! getSession().isConversion()
								&& ! onlyInfo) {
							// For a parked update this hook runs here, and runs again after the
							// second pass restores the stop number.
							actionsAfterStore(trans, rs);
						}
						
						break;
				case 'D' :
					    // Stops that reference the route stop are detached before the row is
					    // deleted.
					    actionsBeforeRemove(trans, parentID, rs);
					    remove(stmtRemove, parentID, rs);
						break;
				}
			}

			// Put the parked stops back on their own stop numbers
			Iterator itConflicts = conflicts.iterator();
			while (itConflicts.hasNext()) {
				rs = (RouteStop)itConflicts.next();
				// At this point every clashing row has been moved off its number, so storing the
				// original numbers can succeed. A clash that remains is reported as
				// RouteStopUniqueConstrException, carrying the route stop that could not be put
				// back.
				try {
		    		store(stmtStore, parentID, rs, sysUserID);
			    } catch (SQLException sqle) {
				    if ((sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX)
						    || (sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)) {
					    throw new RouteStopUniqueConstrException(
							 String.valueOf(sqle.getErrorCode())
								, sqle.getMessage() , rs);					
				    } else {
					    throw sqle;
				    }
				}
				if (! getSession().isConversion()
						&& ! onlyInfo) {
     		      actionsAfterStore(trans, rs);
				}
			}
			
		} catch (SQLException ex) {
			// SQL errors go to ExceptionHandlerServer. The message, built by getErrorMessage,
			// names the route stop that was being written when the error came.
			ExceptionHandlerServer.handle(ex, getErrorMessage(rs)
       		, getSession());
		} finally {
	        // Failures while closing statements are only logged, so they do not replace the
	        // outcome of the write.
	        try {
			   if (stmtCreate != null) stmtCreate.close();
			   if (stmtStore != null) stmtStore.close();
			   if (stmtRemove != null) stmtRemove.close();
			   if (lock_on_customer != null) lock_on_customer.close();
	   		} catch (Exception ex) {
		       ExceptionHandlerServer.handleWithLogOnly(ex, "");
		    }
		}
	}

	/**
	 * Same as loadAll with activeOnly false: every route stop of the route, whatever its dates.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long parentID) 
		throws ServerArchipelException {
		return loadAll(trans, parentID, false);
	}
	

  /**
   * Loads every route stop of one route in stop-number order. Route, return route, customer, visit
   * address, plant, delivery point and contact person data come from a single join. Per row, it
   * then adds lookups for the sort batch definition, the highest-frequency delivery scheme and the
   * opening hour. All returned stops share the one Route object built from parentID, so route
   * columns are written into it again for each row.
   */
  @Override
  public ArrayList loadAll(final Transaction trans, final long parentID, final boolean activeOnly) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;

    Route route = new Route(parentID);

    ArrayList objectList = new ArrayList();

    try {
      // Delivery point, its address, contact person and plant department are outer joins and may
      // be missing. Route, return route, customer, plant and the customer's visit address are
      // inner joins, so a stop lacking any of those is not returned.
      String sqlStatement;
      // The columns of this select are read by position, 1 to 58, so a new column must go at the
      // end or every later index shifts. Column 7 holds only the first ten characters of the
      // instructions and is used to test whether any exist; the full text is column 40. When
      // isOracleServer() is false, the helper function is called with the dbo. prefix.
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


      // This active filter includes both ends: a stop whose inactive date is today still counts.
      // Most other queries here require the inactive date to be after the date.
      if (activeOnly) {
        sqlStatement += "AND TRUNC(A.DATEACTIVE) <= ? AND ? <= TRUNC(A.DATEINACTIVE) ";
      }

      sqlStatement += "ORDER BY A.STOPNUMBER";

      stmtLoadAll = con.prepareStatement(sqlStatement);
      stmtLoadAll.setLong(1, parentID);
      if (activeOnly) {
        // The same current date fills both placeholders.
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

        // getLong returns 0 for a SQL NULL, so 0 here means no contact person or no delivery
        // point.
        long cpID = rs.getLong(4);
        routeStop.setContactPerson(cpID == 0 ? null : new ContactPerson(cpID));

        long dpID = rs.getLong(5);
        routeStop.setDeliveryPoint(dpID == 0 ? null : new DeliveryPoint(dpID));

        routeStop.setSoilTickets(rs.getInt(6));

        // hasRoutListInstructions is true when the truncated instructions are non-null and
        // non-empty. It may be turned off again further down when the instructions' date window
        // does not cover today.
        if (getStrFromReader(rs.getCharacterStream(7)) == null) {
          routeStop.sethasRoutListInstructions(false);
        } else {
          routeStop.sethasRoutListInstructions(!getStrFromReader(rs.getCharacterStream(7)).equals(""));
        }
        routeStop.setReturnRoute(new Route(rs.getLong(8)));
        routeStop.setSystemUserID(rs.getLong(9));
        routeStop.setTimestamp(rs.getTimestamp(10));

        routeStop.setStopType(rs.getInt(11));

        // route related data
        routeStop.getRoute().setRouteNumber(rs.getInt(12));
        routeStop.getRoute().setDescription(rs.getString(13));
        routeStop.getRoute().setDrivingDay(new Day(rs.getLong(14)));
        routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(14));
        routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(54)));

        // return route related data

        routeStop.getReturnRoute().setRouteNumber(rs.getInt(15));
        routeStop.getReturnRoute().setDescription(rs.getString(16));
        routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(17)));
        // Column 18, the route's own driving day description, is set here next to the return
        // route's. Both use the session language that the subselects were built with.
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
        // The forecast flag is true only for 'Y'. equals is called on the column value, so the
        // column must not be NULL.
        routeStop.getCustomer().setInscanBasedForecast((rs.getString(43).equals("Y")) ? true : false);

        // delivery point related data

        if (routeStop.getDeliveryPoint() != null) {

          // Delivery point and contact person details are applied only when those ids were
          // non-zero, because only then do the objects exist.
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
        // One lookup per row for the highest-frequency delivery scheme of this customer on the
        // route's driving day, keyed also by the route stop id.
        routeStop.setMaxFreqDeliveryScheme(
                pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(
                trans,
                routeStop.getCustomer().getID(),
                (int) routeStop.getRoute().getDrivingDay().getID(),
                id));

        if (routeStop.getDeliveryPoint() != null) {
          // 1 (optional) Delivery Point may have a opening hour for this day
          try {
            // Any failure of this load, including no opening hour existing for the day, is
            // swallowed and leaves DPOpenHours unset. A found hour is flagged 'U', so that
            // actionsAfterStore updates it rather than inserting it again.
            DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
            dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
            dpoh.setDay(routeStop.getRoute().getDrivingDay());
            pdDeliveryPointOpeningHour.load(trans, dpoh);
            dpoh.setDbFlag('U');
            routeStop.setDPOpenHours(dpoh);
          } catch (Exception e) {
          }

          // The delivery point's address comes from the outer-joined DPA columns. The Address
          // object is built even when its id reads as 0.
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

        // Instructions outside their window, because they start after today or end before today,
        // are reported as absent even when text exists. Both dates must be non-null at this point.
        Date currentDate = new Date(System.currentTimeMillis());
        if (routeStop.getInstructionsStartDate().after(currentDate) || routeStop.getInstructionsEndDate().before(currentDate)) {
          routeStop.sethasRoutListInstructions(false);
        }

        routeStop.setActiveDate(rs.getDate(55));
        routeStop.setInactiveDate(rs.getDate(56));
        if (routeStop.getContactPerson() != null) {
          routeStop.getContactPerson().setActive(rs.getString(57).equals("Y"));
        }
        
        // Column 58 is 1 when the customer has a temporary delivery stop that covers today. That
        // stop must be for this route stop's delivery point, or for any point when the route stop
        // has none. It covers today by its start and end dates, by its week range, or by its year
        // range together with its week-for-year range.
        routeStop.setHasDeliveryStop(rs.getInt(58) == 1);

        objectList.add(routeStop);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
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

    
    /**
     * Fills an existing RouteStop by its id. With transaction caching on, a cached copy is copied
     * into obj and the database is not touched. Cache errors are only logged and fall through to
     * the query. After the read, the object is added to cache 5, the same cache the lookup uses.
     */
    @Override
    public void load(Transaction trans, RouteStop obj)
            throws ServerArchipelException {
        try {
            if (trans.isCaching()) {
                if (trans.getCacheManager().getCache(5)
                        .isCached(obj)) {
                    trans.getCacheManager()
                            .getCache(5)
                            .copyValues(obj, obj.getID());
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        RouteStop rs = obj;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, rs.getID());
            rst = stmt.executeQuery();
            if (rst.next()) {
                // Columns are read by TABLE_FIELDS position. Column 1, the id, is skipped because
                // obj already holds it.
                rs.setRoute(new Route(rst.getLong(2)));
                rs.setStopNumber(rst.getInt(3));
                long customerID = rst.getLong(4);
                // The customer comes from a separate minimal-info lookup here, rather than the
                // bare id object used in loadAll.
                Customer customer = this.pdCustomer.getCustomerMinimalInfo(
                        trans, customerID);
                rs.setCustomer(customer);
                if (rst.getLong(5) != 0) {
                    rs.setContactPerson(new ContactPerson(rst.getLong(5)));
                } else {
                    rs.setContactPerson(null);
                }
                if (rst.getLong(6) != 0) {
                    rs.setDeliveryPoint(new DeliveryPoint(rst.getLong(6)));
                } else {
                    rs.setDeliveryPoint(null);
                }
                rs.setSoilTickets(rst.getInt(7));
                if (getStrFromReader(rst.getCharacterStream(8)) == null) {
                    rs.sethasRoutListInstructions(false);
                } else {
                    rs.sethasRoutListInstructions(!getStrFromReader(
                            rst.getCharacterStream(8)).equals(""));
                }
                rs.setReturnRoute(new Route(rst.getLong(9)));
                rs.setSystemUserID(rst.getLong(10));
                rs.setTimestamp(rst.getTimestamp(11));
                rs.setStopType(rst.getInt(12));
                rs.setTravelMinutes(rst.getInt(13));
                rs.setServiceMinutes(rst.getInt(14));
                // A specific sort batch definition is fully loaded when present. When the column
                // is 0, the object's earlier value is left as it was.
                if (rst.getLong(15) != 0) {
                    SortBatchDefinition s = new SortBatchDefinition(
                            rst.getLong(15));
                    this.pdSortBatchDefinition.load(trans, s);
                    rs.setSpecificSortBatchDefinition(s);
                }
                
                rs.setExpectedSortPercentage(rst.getInt(16));
                
                // Delivery point, contact person, both routes and both driving days are completed
                // with loadInfo. The driving day objects come from the route info, so the day
                // calls must follow the route calls.
                if (rs.getDeliveryPoint() != null) {
                    this.pdDeliveryPoint.loadInfo(trans,
                            rs.getDeliveryPoint());
                }
                if (rs.getContactPerson() != null) {
                    this.pdContactPerson.loadInfo(trans,
                            rs.getContactPerson());
                }
                this.pdRoute.loadInfo(trans, rs.getRoute());
                this.pdRoute.loadInfo(trans, rs.getReturnRoute());
                this.pdDay.loadInfo(trans, rs.getRoute().getDrivingDay());
                this.pdDay.loadInfo(trans, rs.getReturnRoute().getDrivingDay());
                // The opening hour for the route's driving day is picked from the delivery point's
                // opening hours loaded above, matched by day id. The first match wins and is
                // flagged 'U' for a later update.
                if (rs.getDeliveryPoint() != null) {
                    ArrayList ophL = rs.getDeliveryPoint()
                            .getOpeningHours();
                    if ((ophL != null) && (ophL.size() > 0)) {
                        for (int i = 0; i < ophL.size(); i++) {
                            if (((DeliveryPointOpeningHour) ophL.get(i))
                                    .getDay().getID() == rs.getRoute()
                                    .getDrivingDay().getID()) {
                                DeliveryPointOpeningHour dpoh = (DeliveryPointOpeningHour) ophL
                                        .get(i);
                                dpoh.setDbFlag('U');
                                rs.setDPOpenHours(dpoh);
                                break;
                            }
                        }
                    }
                }
                
                rs.setMaxFreqDeliveryScheme(this.pdDeliverySchemesPerStop
                        .getMaxFreqDeliverySchemePerStopForDay(trans, rs
                                .getCustomer().getID(), (int) rs.getRoute()
                                .getDrivingDay().getID(), rs.getID()));
                rs.setContainerNumber(rst.getString(17));
                rs.setDeliveryFee(rst.getInt(18));
                rs.setInstructionsStartDate(rst.getDate(19));
                rs.setInstructionsEndDate(rst.getDate(20));
                
                // Same window rule as in loadAll: instructions outside their start and end dates
                // count as absent.
                Date currentDate = new Date(System.currentTimeMillis());
                if ((rs.getInstructionsStartDate().after(currentDate)) || (rs.getInstructionsEndDate().before(currentDate))) {
                    rs.sethasRoutListInstructions(false);
                }
                
                rs.setActiveDate(rst.getDate(21));
                rs.setInactiveDate(rst.getDate(22));
                
                // This column is tested with wasNull instead of a 0 check. A non-null value yields
                // a RouteStop holding only that id.
                long movedRouteStopID = rst.getLong(23);
                if (rst.wasNull()) {
                    rs.setMovedRouteStop(null);
                } else {
                    RouteStop movedRouteStop = new RouteStop();
                    movedRouteStop.setID(movedRouteStopID);
                    rs.setMovedRouteStop(movedRouteStop);
                }
            } else {
                // No row for the id is signalled as NO_DATA_FOUND through the same handler.
                throw new SQLException("", "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
                rst = null;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        
        // The loaded object is added to the transaction cache only when caching is on; failures
        // here are only logged.
        try {
            if (trans.isCaching()) {
                trans.getCacheManager()
                        .getCache(5)
                        .addToCache(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        
    }

    
    /**
     * Adapter used by storeAll. It sets the route to parentID and inserts through the public
     * create. Non-SQL exceptions are dropped and reported as the id -1.
     */
    @Override
    protected long create(PreparedStatement stmt, long parentID,
            RouteStop po, long sysUserID) throws SQLException {
        po.setRoute(new Route(parentID));
        try {
            return create(stmt.getConnection(), stmt, po, sysUserID);
        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {
            return -1;
        }
        
    }

    
    /**
     * Inserts one route stop and returns its new id. The id comes from getTableNextID for
     * ROUTESTOP and is written into obj before any parameter is bound, so obj carries the new id
     * even if the insert then fails. Missing dates get defaults: instructions end and inactive
     * date become ABSUtil.getABSMaxDate(), and active date becomes today. The instructions start
     * date is written as given.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, RouteStop obj,
            long sysUserID) throws Exception {
        RouteStop rs = obj;
        
        long id = 0;
        id = getTableNextID(conn, "ROUTESTOP");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setLong(1, rs.getID());
        stmt.setLong(2, rs.getRoute().getID());
        stmt.setInt(3, rs.getStopNumber());
        stmt.setLong(4, rs.getCustomer().getID());
        if (rs.getContactPerson() == null) {
            stmt.setNull(5, Types.NUMERIC);
        } else {
            stmt.setLong(5, rs.getContactPerson().getID());
        }
        if (rs.getDeliveryPoint() == null) {
            stmt.setNull(6, Types.NUMERIC);
        } else {
            stmt.setLong(6, rs.getDeliveryPoint().getID());
        }
        stmt.setInt(7, rs.getSoilTickets());
        if (rs.getRoutListInstructions() != null) {
            stmt.setCharacterStream(8, new StringReader(rs
                    .getRoutListInstructions()), rs.getRoutListInstructions()
                    .length());
        } else {
            stmt.setNull(8, Types.CLOB);
        }
        stmt.setLong(9, rs.getReturnRoute().getID());
        stmt.setLong(10, sysUserID);
        stmt.setTimestamp(11, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(12, rs.getStopType());
        stmt.setInt(13, rs.getTravelMinutes());
        stmt.setInt(14, rs.getServiceMinutes());
        if (rs.getSpecificSortBatchDefinition() == null) {
            stmt.setNull(15, Types.NUMERIC);
        } else {
            stmt.setLong(15, rs.getSpecificSortBatchDefinition().getID());
        }
        stmt.setInt(16, rs.getExpectedSortPercentage());
        stmt.setString(17, rs.getContainerNumber());
        stmt.setInt(18, rs.getDeliveryFee());
        stmt.setDate(19, rs.getInstructionsStartDate());
        if (rs.getInstructionsEndDate() == null) {
            stmt.setDate(20, ABSUtil.getABSMaxDate());
        } else {
            stmt.setDate(20, rs.getInstructionsEndDate());
        }
        if (rs.getActiveDate() == null) {
            stmt.setDate(21, new Date(Calendar.getInstance().getTime().getTime()));
        } else {
            stmt.setDate(21, rs.getActiveDate());
        }
        if (rs.getInactiveDate() == null) {
            stmt.setDate(22, ABSUtil.getABSMaxDate());
        } else {
            stmt.setDate(22, rs.getInactiveDate());
        }
        stmt.execute();
        return id;
    }

    /**
     * Runs after a new route stop row is written. It first creates Stop rows for the route's route
     * controls that are below packing status 3 and drive on or after the stop's active date, or
     * today when there is none. Only driving dates on which DeliverySchemeProcedures says the
     * customer is visited are kept, and failures in this part are only logged. It then links
     * delivery schemes and stores the opening hour the stop carries.
     */
    @Override
    protected void actionsAfterCreate(Transaction trans, RouteStop po)
            throws ServerArchipelException {
        RouteStop rs = po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;

        try {
            DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

            stmt = con
                    .prepareStatement("select rc.routecontrol_id, rc.drivingdate \n"
                            + "  from routecontrol rc\n"
                            + " where rc.route_id = ?\n"
                            + "   and rc.packingstatus < 3\n"
                            + "   and rc.drivingdate >= ?");
            stmt.setLong(1, rs.getRoute().getID());

            // Here the active date is compared with the untruncated driving date, unlike
            // addRouteStops, which truncates.
            stmt.setDate(2, rs.getActiveDate() != null ? rs.getActiveDate()
                    : new Date(Calendar.getInstance().getTime().getTime()));

            ArrayList routeControls = new ArrayList();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                if (deliverySchemeProcedures.isCustomerVisited(trans,
                        rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }
            }

            addStops(trans, rs, routeControls);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
                rst = null;
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }

        // This call runs outside the try, so a failure creating delivery schemes per stop reaches
        // the caller, while stop-creation failures above do not.
        createDeliverySchemesPerStop(trans, rs);

        // A carried opening hour is written through the opening hour DAO's storeAll for the
        // delivery point. RecordChangedException is only logged; other errors propagate.
        if (rs.getDPOpenHours() != null) {
            ArrayList hours = new ArrayList();
            hours.add(rs.getDPOpenHours());
            try {
                if (rs.getDeliveryPoint() != null) {
                    this.pdDeliveryPointOpeningHour.storeAll(trans, rs
                            .getDeliveryPoint().getID(), hours);
                }
            } catch (RecordChangedException rec) {
                ExceptionHandlerServer.handleWithLogOnly(rec, "");
            }
        }
    }

    /**
     * Finds a customer's route stop whose active date, truncated to the day, equals the given
     * date. It returns only the route, return route, driving days and stop type. Only the first
     * row is used. With no row, or after any error (which is logged), the result is null.
     */
    public RouteStop getMovedRouteStopForInscan(Transaction trans,
            long customerID, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        RouteStop routeStop = null;
        try {
            stmt = con.prepareStatement("select RS.ROUTESTOP_ID,\n"
                    + "       R.ROUTE_ID,\n" + "       R.ROUTENUMBER,\n"
                    + "       R.DESCRIPTION,\n" + "       R.DRIVINGDAY_ID,\n"
                    + "       RETR.ROUTE_ID,\n" + "       RETR.ROUTENUMBER,\n"
                    + "       RETR.DESCRIPTION,\n"
                    + "       RETR.DRIVINGDAY_ID,    \n"
                    + "       RS.STOPTYPE\n" + "  from  ROUTESTOP RS, ROUTE R, ROUTE RETR\n"
                    + " where RS.CUSTOMER_ID = ? \n"
                    + "   and RS.ROUTE_ID = R.ROUTE_ID\n"
                    + "   and RS.RETURNROUTE_ID = RETR.ROUTE_ID\n"
                    + "   and trunc(RS.Dateactive) = ? ");

            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            // index runs across the columns of the single row read; the loop breaks after that
            // row.
            int index = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                routeStop = new RouteStop(rs.getLong(index++));
                routeStop.setRoute(new Route(rs.getLong(index++)));
                routeStop.getRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getRoute().setDescription(rs.getString(index++));
                routeStop.getRoute().setDrivingDay(
                        new Day(rs.getLong(index++)));
                routeStop.setReturnRoute(new Route(rs.getLong(index++)));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getReturnRoute().setDescription(rs.getString(index++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
                routeStop.setStopType(rs.getInt(index++));
                break;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }

        return routeStop;
    }

    /**
     * Creates Stop rows for the route controls of the stop's route whose truncated driving date is
     * on or after previousDate and before actualDate. actionsBeforeStore uses it to fill the days
     * that a date change adds. Example: moving the active date from the 10th back to the 3rd
     * selects route controls on the 3rd through the 9th. Only route controls below packing status
     * 3 on which the customer is visited are used. Errors are logged, not thrown.
     */
    public void addRouteStops(Transaction trans, RouteStop rs,
            Date previousDate, Date actualDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;
        Stop stop = null;
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = null;
            try {
                deliverySchemeProcedures = new DeliverySchemeProcedures();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            }

            stmt = con
                    .prepareStatement("select rc.routecontrol_id, rc.drivingdate\n"
                            + "  from routecontrol rc\n"
                            + " where rc.route_id = ?\n"
                            + "   and rc.packingstatus < 3\n"
                            + "   and trunc(rc.drivingdate) >= ? and trunc(rc.drivingdate) < ?");

            stmt.setLong(1, rs.getRoute().getID());

            stmt.setDate(2, previousDate);
            stmt.setDate(3, actualDate);

            ArrayList routeControls = new ArrayList();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                if (deliverySchemeProcedures.isCustomerVisited(trans,
                        rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }
            }

            addStops(trans, rs, routeControls);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
                rst = null;
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }
    }

    
    /**
     * This method returns all Customer Stops, where this RouteStop must be removed
     * @param trans is Database Transactionobject
     * @param rs is routeStop object
     * @return ArrayList with objects of type Stop
     * @throws ServerArchipelException is thrown, if something goes wrong in
     * server program
     */
    public ArrayList getStopsToBeCancelled (Transaction trans, RouteStop rs) throws ServerArchipelException {
        // Callers in this file set exactly one of the route stop's two dates. With an active date,
        // the stops driving before it are returned. With only an inactive date, the stops driving
        // on or after it are returned. Only route controls below packing status 3 on this stop's
        // route count. Returns null after a logged error.
        ABSResourceBundle.getBundle("RouteStatusControl_Res");
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        ArrayList stops = new ArrayList();
        String sqlStatement = null;
        try {  
          sqlStatement = "select s.stop_id\n" +
                         "  from stop s, routecontrol rc\n" +
                         " where s.routecontrol_id = rc.routecontrol_id\n" +
                         "   and s.routestop_id = ?\n" +
                         "   and rc.route_id = ?\n" +
                         "   and rc.packingstatus < 3";
          if (rs.getActiveDate()!=null) {
            sqlStatement = sqlStatement + "   and rc.drivingdate < ?";
          } else {
            sqlStatement = sqlStatement + "   and rc.drivingdate >= ?";
          }
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, rs.getID());
          stmt.setLong(2, rs.getRoute().getID());
          if (rs.getActiveDate()!=null) {
            stmt.setDate(3, rs.getActiveDate());
          } else {
            stmt.setDate(3, rs.getInactiveDate());
          }
          stops = new ArrayList();
          // The for header both reads each row and adds its Stop; the loop body is empty.
          for(rst = stmt.executeQuery(); rst.next(); stops.add(new Stop(rst.getLong(1)))) {
            ;
          }
        } catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
          return null;
        } finally {
          try {
            DbUtils.close(stmt);
            if (rst != null) {
              rst.close();
            }
            rst = null;
          } catch (SQLException sqlEx) {
            ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
          }
        }
        return stops;
    }

    
    /**
     * Creates a stop for each given route control, based on the route stop.
     * An error stops the creation of the remaining stops and is only logged.
     */
    private void addStops(Transaction trans, RouteStop rs, ArrayList routeControls) {

        // Each Stop copies the route stop's stop number, minutes, instructions, fee, container
        // number, delivery point, contact person and stop type. It starts with status 0, no
        // arrival or departure time, no move target and no reason code. The route stop's current
        // values are used, so callers must have the intended stop number on the object.
        RouteControl rc = null;
        Stop stop = null;
        try {
            for (Iterator it = routeControls.iterator(); it.hasNext();) {
                rc = (RouteControl) it.next();

                stop = new Stop();
                stop.setRouteControl(rc);
                stop.setRouteStop(rs);
                stop.setCustomer(rs.getCustomer());
                stop.setStopNumber(rs.getStopNumber());
                stop.setArrivalTime(null);
                stop.setDepartureTime(null);
                stop.setTravelMinutes(rs.getTravelMinutes());
                stop.setVisitMinutes(rs.getServiceMinutes());
                stop.setRouteListInstructions(rs.getRoutListInstructions());
                stop.setSystemUserID(trans.getSysUserID());
                stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
                stop.setMoveToStop(null);
                stop.setStatus(0);
                stop.setDeliveryFee(rs.getDeliveryFee());
                stop.setReasonCode(null);
                stop.setContainerNumber(rs.getContainerNumber());
                stop.setSoilCountStartDate(null);
                stop.setInscanStartDate(null);
                stop.setDeliveryPoint(rs.getDeliveryPoint());
                stop.setContactPerson(rs.getContactPerson());
                stop.setStopType(rs.getStopType());
                stop.setDeliveryFee(rs.getDeliveryFee());

                pdStop.create(trans, stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    
    
    /**
     * <p>
     * This method checks if the given stop number is allowed or the date range
     * conflicts with other date ranges in the different routestop records. The
     * criteria, which will be used are the stopnumber and routeid and
     * customerid (if provided).</p>
     *
     * @param routeStop is the current found routestop.
     * @param dataActive is the stop's date active.
     * @param dateInactive is the stop's date inactive.
     * @param checkCustomer flag, if the customerID will be used at the
     * searching criteria.
     */
    @Override
    public boolean isAllowedStopNumber(Transaction trans, RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {

        // Looks for another route stop (different id) with the same stop number on the same route,
        // and the same customer when checkCustomer is set. That stop must not have ended by today,
        // and its dates must overlap the given range. A row is ignored when it lies wholly before
        // the range or wholly after it. Example: for the range Jan 10 to Feb 1, an existing Jan 1
        // to Jan 10 row is allowed, but a Jan 1 to Jan 20 row blocks it.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        String sqlStatement = null;
        Date today = new Date(System.currentTimeMillis());

        try {

            sqlStatement = " select 1\n"
                          +" from routestop rs\n"
                          + " where rs.stopnumber = ? and rs.route_id = ? "
                          + (checkCustomer ? " and rs.customer_id =  ? " : "")
                          + " and rs.routestop_id  <> ?" 
                          + " and rs.dateinactive > ? "
                          + " and not ((rs.dateactive < ? and  rs.dateinactive <= ?) "
                          + " or (rs.dateactive >= ? and  rs.dateinactive > ?))";

            stmt = con.prepareStatement(sqlStatement);

            // idx counts placeholders, so the optional customer clause correctly shifts every
            // later position.
            int idx = 1;

            stmt.setLong(idx++, routeStop.getStopNumber());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            if (checkCustomer) {
                stmt.setLong(idx++, routeStop.getCustomer().getID());
            }
            // The stop's own id is excluded, so an existing route stop does not conflict with its
            // own row.
            stmt.setLong(idx++, routeStop.getID());
	        stmt.setDate(idx++, today);

            // Four date bindings for the two exclusion cases. Wholly before means active before
            // dataActive and inactive on or before it. Wholly after means active on or after
            // dateInactive and inactive after it.
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dateInactive);
            stmt.setDate(idx++, dateInactive);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return false;
            } else {
                return true;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return true; //In case of error return default true.
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    /**
     * Stores the delivery point opening hours of the route stop according to
     * their db flag.
     */
    @Override
    protected void actionsAfterStore(Transaction trans, RouteStop po) throws ServerArchipelException {

        // A 'U' opening hour that no longer exists (NoDataFoundException) is created instead. An
        // 'I' hour that clashes with an existing one is only logged, as is removing a 'D' hour
        // that is already gone. Other errors go to ExceptionHandlerServer.handle, and any other
        // flag writes nothing.
        RouteStop rs = po;
        if (rs.getDPOpenHours() != null) {
            if (rs.getDPOpenHours().getDbFlag() == 'U') {
                try {
                    pdDeliveryPointOpeningHour.storeInfo(trans, rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    try {
                        pdDeliveryPointOpeningHour.create(trans, rs.getDPOpenHours());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'I') {
                try {
                    pdDeliveryPointOpeningHour.create(trans, rs.getDPOpenHours());
                } catch (UniqueConstrainedException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'D') {
                try {
                    pdDeliveryPointOpeningHour.remove(trans, rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            }
        }
    }

    /**
     * Creates a delivery scheme per stop for each customer delivery scheme
     * on the driving day of the route stop's route.
     */
    private void createDeliverySchemesPerStop(Transaction trans, RouteStop rs) throws ServerArchipelException {

        // The full route is loaded first because the driving day comes from it. Every customer
        // delivery scheme on that day id gets a DeliverySchemesPerStop row. The same dsp object is
        // reused, with only its delivery scheme changed between creates. A customer with no scheme
        // for the day gets no row.
        DeliverySchemesPerStop dsp = new DeliverySchemesPerStop();
        pdRoute.load(trans, rs.getRoute());

        dsp.setRouteStop(rs);
        dsp.setCustomer(rs.getCustomer().getID());
        dsp.setDay(rs.getRoute().getDrivingDay());
        ArrayList custDelivSchemes = pdCustomerDeliveryScheme.loadAll(trans, dsp.getCustomer());
        for (Iterator it = custDelivSchemes.iterator(); it.hasNext();) {
            CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
            if (cds.getDay().getID() == dsp.getDay().getID()) {
                dsp.setDeliveryscheme(cds);
                pdDeliverySchemesPerStop.create(trans, dsp);
            }
        }
    }

    /**
     * Returns the id of the route stop's route as parent id.
     */
    protected long getParentID(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return routeStop.getRoute().getID();
    }

    /**
     * Method getMaxSequenceNumber: Return a value of the Sequence-Attribute.
     * Errors are swallowed and the value read so far is returned.
     */
    public int getMaxSequenceNumber(Transaction trans, PersistentObject po) throws ServerArchipelException {
        // Example: a route with stops 3 and 7 yields 7. max over no rows gives NULL, which getInt
        // reads as 0, so a route without stops yields 0.
        RouteStop routeStop = (RouteStop) po;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int seqNo = 0;

        try {
            String sqlStatement = "select max(STOPNUMBER) from " + "ROUTESTOP where ROUTE_ID = " 
                                  + ((RouteStop) po).getRoute().getID();
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            // An aggregate returns one row even for an empty table, so this branch is only a
            // guard; its exception is dropped by the catch like any other.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            seqNo = rs.getInt(1);

            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception e) {
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            }
        }
        return seqNo;
    }

    /**
     * See description of getRouteStopForCustomerForDate() in IPDRouteStop
     */
    @Override
    public RouteStop getRouteStopForCustomerForDate(Transaction trans, long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {

        // Finds the customer's route stop active on the date, on a route whose driving day number
        // equals ABSUtil.getABSDayOfWeek(date). Only the first row is used. It is fully loaded
        // with load, then given the driver's employee number and the truck code from the outer
        // joins. Returns null when nothing matches, or after a handled error.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {
            String sqlStatement = "select ROUTESTOP_ID, EMPLOYEE.EMPLOYEENUMBER, TRUCK.CODE from ROUTESTOP, DAY,   ROUTE left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID   "
                    + " left outer join TRUCK on ROUTE.TRUCK_ID = TRUCK.TRUCK_ID and ROUTE.PLANT_ID = TRUCK.PLANT_ID"
                    + " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID"
                    + " and ROUTE.DRIVINGDAY_ID = DAY.DAY_ID"
                    + " and DAY.DAYNUMBER = ?"
                    + " and ROUTESTOP.CUSTOMER_ID = ?"
                    + " AND TRUNC(ROUTESTOP.DATEACTIVE) <= ?" + " AND "
                    + " TRUNC(ROUTESTOP.DATEINACTIVE) > ? ";
                    // -1: no delivery point filter, -2: route stops without delivery point
                    if (deliveryPointID != -1L) {
                        if (deliveryPointID >= 0) {
                            sqlStatement += " and ROUTESTOP.DELIVERYPOINT_ID = ? ";
                        } else if (deliveryPointID == -2L) {
                            sqlStatement = sqlStatement + " and nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 ";
                        }
                    }
                    // The plant filter, from processBuID's business unit, is added whenever
                    // deliveryPointID is not -1, so with -1 processBuID is ignored. A value below
                    // -2 adds the plant filter but no delivery point filter.
                    if (deliveryPointID != -1L) {
                        sqlStatement += " and route.plant_id = ( select bup.plant_id " + " from businessunit bup" + " where bup.businessunit_id = ? )  ";
                    }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Bindings follow the clause order: day number, customer, date twice, then the
            // optional delivery point and business unit.
            stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (deliveryPointID >= 0) {
                stmt.setLong(idx++, deliveryPointID);
            }

            if (deliveryPointID != -1L) {
                stmt.setLong(idx++, processBuID);
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;

            }
            RouteStop routeStop = new RouteStop(rs.getLong(1));
            load(trans, routeStop);

            // Driver and truck objects exist only if loading the route created them; the employee
            // number and code are applied only in that case.
            if (routeStop.getRoute() != null && routeStop.getRoute().getDriver() != null) {
                routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(2));
            }
            if (routeStop.getRoute() != null && routeStop.getRoute().getTruck() != null) {
                routeStop.getRoute().getTruck().setCode(rs.getString(3));
            }

            return routeStop;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Returns the first routeStop found for the customer.
     *
     * @param trans transaction
     * @param customerID customerID for which the route stop is requested
     * @param statdate if not null, only route stops active on this date
     * @return routeStop
     */
    public RouteStop getFirstRouteStopForCustomer(Transaction trans, long customerID, Date statdate) throws ServerArchipelException {

        // The query has no ORDER BY, so which matching stop counts as first is left to the
        // database. Contact person and delivery point objects are always created, with id 0 when
        // the column is NULL, unlike load. Column 10 is a blank literal and is skipped. With
        // statdate, the stop must be active on it, compared without truncation.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "select r.routestop_id, r.route_id, r.stopnumber, r.customer_id, r.contactperson_id," + " r.deliverypoint_id, r.systemuser_id, r.soiltickets, r.timestamp, ' ', r.returnroute_id," + " t.drivingday_id, t.routenumber, r.STOPTYPE from routestop r, route t " + " where r.customer_id = ?" + " and r.route_id = t.route_id ";
            if (statdate != null) {
                sqlStatement = sqlStatement + "and r.dateactive<=? and r.dateinactive>? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            if (statdate != null) {
                stmt.setDate(2, statdate);
                stmt.setDate(3, statdate);
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            RouteStop routeStop = new RouteStop(rs.getLong(1));
            Route route = new Route(rs.getLong(2));
            routeStop.setRoute(route);
            routeStop.setStopNumber(rs.getInt(3));
            routeStop.setCustomer(new Customer(rs.getLong(4)));
            routeStop.setContactPerson(new ContactPerson(rs.getLong(5)));
            routeStop.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
            routeStop.setSystemUserID(rs.getLong(7));
            routeStop.setSoilTickets(rs.getInt(8));
            routeStop.setTimestamp(rs.getTimestamp(9));
            routeStop.setReturnRoute(new Route(rs.getLong(11)));
            route.setDrivingDay(new Day(rs.getLong(12)));
            route.setRouteNumber(rs.getInt(13));
            routeStop.setStopType(rs.getInt(14));
            return routeStop;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

	
	  /**
	   * Haal de RouteStops op die gefactureerd moeten worden op een bepaalde Route. De
	   * klanten moeten dan: actief zijn, op de referentiedatum beleverd worden, een bepaalde
	   * factuurfrequentie hebben en een bepaalde factuurbedrijfseenheid hebben.
	   * De lijst wordt gesorteerd op stopnummer en daarna op klantnummer,
	   * oplopend of aflopend volgens sortAsc.
	   */
	  @Override
	  public ArrayList getRouteStopsAtCustomersToInvoice(Transaction trans, RouteControl routeControl, Date invoiceDate
		  , BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency, boolean sortAsc
		  ) throws ServerArchipelException { 
		// For each stop of the route control, the reference date is the invoice date. For a stop
		// in status 3, it is instead the original driving date of the stop moved into it. The
		// customer is kept only if CUSTOMERDELIVERYDAY has a row for that reference date's day
		// number. The two helper statements are prepared once and re-executed per row.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCDD = null;
		PreparedStatement stmtSTOP = null;
		ResultSet rs = null;
		ResultSet rsCDD = null;
		ResultSet rsSTOP = null;
		try
		{
			RouteStop route;
			ArrayList routeStops;
			
	    // Stops without a route stop still appear through the outer join, and their route stop id
	    // reads as 0. Filters: an active customer, the given invoice frequency, and an activity
	    // whose invoice business unit is invoiceBU.
	    String sqlStatement ="select STOP.STATUS, STOP.CUSTOMER_LINK_ID, STOP.STOP_ID, "
				+ "STOP.ROUTESTOP_ID, STOP.STOPNUMBER, "
				+ " CUST.CUSTOMERNUMBER, CUST.NAME, CUST.GARMENTRENTSPECIFICATION, "
				+ " CUST.TAXABLE, CUST.CURRENCY_ID, CUST.PAYMENTMETHOD, CUST.INVOICECOPIES, "
				+ " CUST.MINIMUMINVOICEAMOUNT, CUST.VISITADDRESS_ID, ADDRESS.STREET, ADDRESS.STREET2, "
				+ " ADDRESS.ZIPCODE, ADDRESS.CITY, ADDRESS.STATE, ADDRESS.COUNTY, CUST.DEBTOR_ID, "
				+ " DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, "
				+ " CUST.STATES_ID, CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, "
				+ " CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS, "
				+ " ROUTESTOP.STOPTYPE, CUST.CHARGERESIDUALVALUE, CUST.GARMENTINSURANCE, "
				+ " CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE, CUST.DATEINACTIVE, "
				+ " CUST.LEGALNAME, DEBTOR.LEGALNAME, "
				+ " CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, CBI.STATEMENTFREQUENCY_ID, "
				+ " CBI.STATEMENTCUTOFFDATE, CBI.SENDSTATEMENT, PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, "
				+ " PT.DISCOUNTDAYS, CUST.VISITADDRESS_ID, CBI.CREDITSQUEEZEPERC, "
				+ " CUST.INSURANCEPRICETYPE, CUST.CHARGEREPAIRS, CUST.DIRECTINVSALESNOTES, CUST.chargelosscharge, "
				+ " CUST.SPLITINVOICES, DEBTOR.INVOICEADDRESS_ID, ADDRESS1.STREET, ADDRESS1.STREET2, "
				+ " ADDRESS1.ZIPCODE, ADDRESS1.CITY, ADDRESS1.STATE, ADDRESS1.COUNTY, "
				+ " CURRENCY.DECIMALS, CUST.INVOICEFREQUENCY_ID, CUST.LANGUAGE_ID, "
				+ " CUST.CONTRACTUSAGE, CUST.CHARGEREPAIRCOG, CUST.VARIABLESERVICES,"
				+ "CUST.DEFAULTBUSINESSUNIT_ID, DEBTOR.EMAIL,CUST.INSURANCESTARTDATE,\n"
				+ " CUST.INVWEARERBREAKDOWN, CUST.DEPRECIATIONLOSSCHARGE "
				+ "from STOP left outer join ROUTESTOP on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, "
				+ "CUSTOMER DEBTOR, "
				+ "ADDRESS, ADDRESS ADDRESS1, "
				+ "CURRENCY, CUSTOMERBILLINGINFO CBI, "
				+ "PAYMENTTERMS PT, CUSTOMER CUST left outer join STATES on CUST.STATES_ID = STATES.STATES_ID "
				+ "left outer join CITYCOUNTY CITYTAX on CUST.CITYTAXAUTHORITY_ID = CITYTAX.CITYCOUNTY_ID "
				+ "left outer join CITYCOUNTY COUNTYTAX on CUST.COUNTYTAXAUTHORITY_ID = COUNTYTAX.CITYCOUNTY_ID "

				+ "where STOP.ROUTECONTROL_ID = ? "
				+ "and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
				+ "and CUST.INVOICEFREQUENCY_ID = ? "
				+ "and CUST.VISITADDRESS_ID = ADDRESS.ADDRESS_ID "
				+ "and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID "
				+ "and CUST.DEBTOR_ID = CBI.CUSTOMER_ID "
				+ "and DEBTOR.INVOICEADDRESS_ID = ADDRESS1.ADDRESS_ID "
				+ "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID "
				+ "and CUST.ACTIVE = 'Y' "
				+ "and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID "
				+ "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
				+ "and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?) "

				+ "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

			// The appended direction binds only to CUSTOMERNUMBER, the last ORDER BY key;
			// STOPNUMBER stays ascending.
			sqlStatement += (sortAsc ? "ASC" : "DESC");

			stmtCDD = con.prepareStatement("select count(*) from CUSTOMERDELIVERYDAY, DAY where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ? "
				+ "and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID "
				+"and DAY.DAYNUMBER = ? " );
			// Finds the original driving date of the stop whose MOVEDTOSTOP_ID points at the
			// current stop.
			stmtSTOP = con.prepareStatement("select ORIGINALDRIVINGDATE from STOP, ROUTECONTROL where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND MOVEDTOSTOP_ID = ? ");
						
			stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1,routeControl.getID());
		  	stmt.setLong(2,invoiceFrequency.getID());
		  	stmt.setLong(3,invoiceBU.getID());
             
			rs = stmt.executeQuery(); 
			Date stopRefDate = invoiceDate; 
			// getFetchSize only gives the list's starting capacity; it is not the row count.
			routeStops = new ArrayList(rs.getFetchSize());
		    
		    // Column pointer. It is reset to 4 for each kept row, because columns 1 to 3 are read
		    // by number first.
		    int idx=2; // resultset.column
			while (rs.next())
			{
			  stopRefDate = invoiceDate; 
			  long stopStatus = rs.getLong(1);
			  long customerID = rs.getLong(2);
			  long stopID = rs.getLong(3);
			  // Verplaatste stop: gebruik de oorspronkelijke rijdatum als refdatum
  			  if(stopStatus == 3L){
			    // If no stop points to this one, the invoice date stays the reference date.
			    stmtSTOP.clearParameters();
			    stmtSTOP.setLong(1, stopID);
			    rsSTOP = stmtSTOP.executeQuery();
                if(rsSTOP.next()){
                	stopRefDate = rsSTOP.getDate(1);
                }  
		      }
			  // Check of bij klant geleverd moet worden op de refdatum
			  stmtCDD.clearParameters();
		  	  stmtCDD.setLong(1,customerID);
		  	  stmtCDD.setLong(2,ABSUtil.getABSDayOfWeek(stopRefDate));
		  	  rsCDD = stmtCDD.executeQuery();
			  // The count query returns one row. A count of 0 means the customer has no delivery
			  // day on that weekday, and the stop is skipped. Example: a Tuesday invoice date and
			  // no Tuesday delivery day for the customer drop the stop.
			  if (!rsCDD.next() ||  rsCDD.getLong(1) <= 0 || rsCDD.wasNull()){
				continue; 
			  }
			  idx=4;
			  route = new RouteStop(rs.getLong(idx++));
			  // The stop id is carried in the SystemUserID field of the returned object, and
			  // callers read it from there.
			  route.setSystemUserID(stopID);
			  // Vul routegegevens in
			  route.setRoute(routeControl.getRoute());
			  route.setStopNumber(rs.getInt(idx++));
			  route.setCustomer(new Customer(customerID));
	          // Vul klantgegevens in
	          route.getCustomer().setNumber(rs.getLong(idx++));
	          route.getCustomer().setName(rs.getString(idx++));
	          route.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
	          // Y/N flags are compared with equals on the column value, so these columns must not
	          // be NULL.
	          route.getCustomer().setTaxable(rs.getString(idx++).equals("Y"));
	          route.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
	          route.getCustomer().setPaymentMethod(rs.getInt(idx++));
	          route.getCustomer().setInvoiceCopies(rs.getInt(idx++));
	          route.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));

	          // Vul klant relatiepart.leveradres in                  
	          route.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
	          route.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setState(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setCounty(rs.getString(idx++));
	          // Vul klant relatiepart.bedrf. in
	          route.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
	          route.getCustomer().getDebtor().setName(rs.getString(idx++));
	          route.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(route.getCustomer().getDebtor().getID()));
	          // States and the two tax authorities are optional. wasNull turns a NULL id into a
	          // null reference instead of an object with id 0.
	          long statesID= rs.getLong(idx++);
	          if (rs.wasNull()){route.getCustomer().setStates(null);}
	          else{route.getCustomer().setStates(new States(statesID));}
	          long cityTaxID= rs.getLong(idx++); 
	          if (rs.wasNull()){route.getCustomer().setCityTaxAuthority(null);}
	          else{route.getCustomer().setCityTaxAuthority(new CityCounty(cityTaxID));}
	          long countyTaxID= rs.getLong(idx++); 
	          if (rs.wasNull()){route.getCustomer().setCountyTaxAuthority(null);}
	          else{route.getCustomer().setCountyTaxAuthority(new CityCounty(countyTaxID));}
	          route.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
	          route.getCustomer().setCountry(new Country(rs.getLong(idx++)));
	          route.getCustomer().getCurrency().setCode(rs.getString(idx++));
	          route.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
	          route.setStopType(rs.getInt(idx++));
	          route.getCustomer().setChargeResidualValue(rs.getString(idx++).equals("Y"));
	          route.getCustomer().setGarmentInsurance(rs.getInt(idx++));
	          route.getCustomer().setEmblemSpecification(rs.getInt(idx++));
	          route.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
	          route.getCustomer().setDateActive(rs.getDate(idx++));
	          route.getCustomer().setDateInactive(rs.getDate(idx++));
	          route.getCustomer().setLegalName(rs.getString(idx++));
	          route.getCustomer().getDebtor().setLegalName(rs.getString(idx++));

	          route.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setSendStatement(rs.getInt(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));          
	          route.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));          
          	  // The visit address id is read a second time. The Address built above from joined
          	  // columns is replaced by one filled through pdAddress.loadInfo, or by null.
          	  long id = rs.getLong(idx++);
          	  if (rs.wasNull())
          	  {
          	  	route.getCustomer().setVisitAddress(null);
          	  }else{
				route.getCustomer().setVisitAddress(new Address(id));          		
				pdAddress.loadInfo(trans,route.getCustomer().getVisitAddress());
          	  }
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
	          route.getCustomer().setInsurancePriceType(rs.getInt(idx++));
	          route.getCustomer().setChargeRepairs(rs.getInt(idx++));
	          route.getCustomer().setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
			  route.getCustomer().setChargeLossCharge(rs.getString(idx++).equals("Y"));
	          route.getCustomer().setSplitInvoices(rs.getInt(idx++));

	          // Vul klant rel.partn. invoiceaddress in                  
	          route.getCustomer().getDebtor().setInvoiceAddress(new Address(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().getInvoiceAddress().setStreet(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setStreet2(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setCity(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setState(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setCounty(rs.getString(idx++));    

	          route.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
	          route.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
	          route.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
	          route.getCustomer().setContractUsage(rs.getInt(idx++));
	          route.getCustomer().setChargeRepairCog(rs.getInt(idx++));
	          route.getCustomer().setVariableServices(rs.getInt(idx++));
			  route.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
			  route.getCustomer().getDebtor().setEMail(rs.getString(idx++));
			  route.getCustomer().setInsuranceStartDate(rs.getDate(idx++));
			  route.getCustomer().setInvWearerBreakdown(rs.getInt(idx++));
			  route.getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(idx++)));
			  
	          routeStops.add(route);
			}
			
			return routeStops;			
		}
		catch (Exception ex)
		{
			// Exception in de database ( bijv. conversie)
			ExceptionHandlerServer.handle(ex);
			// Returns null after a handled error, not an empty list.
			return null;
		}
		finally
		{
			 try
			 {
				 DbUtils.close(rs,stmt);
				 if (rsCDD != null) rsCDD.close(); 
				 if (stmtCDD != null) stmtCDD.close();
				 if (rsSTOP != null) rsSTOP.close(); 
				 if (stmtSTOP != null) stmtSTOP.close();
			 }
			 catch (Exception sqle)
			 {
				 ExceptionHandlerServer.handle(sqle);
			 }
		} 
	}

   
    /**
     * Loads the route stops whose customers are to be invoiced for the given
     * business unit and route control.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToInvoice(Transaction trans, 
            RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException {
        // Loads stops of the route control for active customers that have at least one
        // direct-invoice flag set and an activity naming invoiceBU as invoice, process or internal
        // processing business unit. For customers invoicing all services directly, columns 56 and
        // 57 give the highest and the number of distinct invoice business units among those
        // activities. More than one raises a ServerArchipelException naming the customer. Example:
        // units 7 and 9 give count 2 and stop the load.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                //note: if invoicing all at once: invoicebusinessunit_id is retrieved by select max of the ids of all the business units
                //attached to the customeractivities
                String sqlStatement = "select STOP.ROUTESTOP_ID, " +
                    "STOP.STOPNUMBER, ' ' , STOP.CUSTOMER_LINK_ID, CUST.CUSTOMERNUMBER, " +
                    "CUST.NAME, CUST.GARMENTRENTSPECIFICATION, " +
                    "CUST.TAXABLE, CUST.CURRENCY_ID, " +
                    "CUST.PAYMENTMETHOD, CUST.INVOICECOPIES, " +
                    "CUST.MINIMUMINVOICEAMOUNT, CUST.INVOICEADDRESS_ID, " +
                    "CUST.DEBTOR_ID, DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, " +
                    "DEBTOR.INVOICEADDRESS_ID, " +
                    "CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS, " +
                    "ROUTESTOP.STOPTYPE, " +
                    "CUST.CHARGERESIDUALVALUE, CUST.GARMENTINSURANCE, " +
                    "CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE, " +
                    "CUST.LEGALNAME, DEBTOR.LEGALNAME, " +
                    "CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, " +
                    "CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, " +
                    "CUST.DIRECTINVMINIMUMAMOUNT, CUST.SPLITINVOICES, " +
                    "PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, " +
                    "CUST.VISITADDRESS_ID, CBI.CREDITSQUEEZEPERC, STOP.STOP_ID, " +
                    "CUST.EXTRANAME1, CUST.EXTRANAME2, DEBTOR.EXTRANAME1, DEBTOR.EXTRANAME2, " +
                    "CUST.CHARGEREPAIRS, CUST.DIRECTINVSALESNOTES, CUST.chargelosscharge, " +
                    "CURRENCY.DECIMALS, CUST.DEFAULTBUSINESSUNIT_ID, CUST.VARIABLESERVICES, " +
                    "CUST.INVOICEFREQUENCY_ID, CUST.DIRECTINVALLSERVICES " +
                    ", DEBTOR.EMAIL, " +

"case "+
"when CUST.DIRECTINVALLSERVICES = 'Y' then " +
"(select max( CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES " +  
"where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
"and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " +
"or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " +
"or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? " +
")) " +
"else " +
"0 " +
"end " +
"INVOICEBUSINESSUNIT,\n" +

"       case " +
"         when CUST.DIRECTINVALLSERVICES = 'Y' then " +
"          (select count ( distinct CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) " +
"             from CUSTOMERACTIVITIES " +
"            where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
"              and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or " +
"                  CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
"                  CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ) ) " +
"          else " +
"          0 " +
"       end COUNT_INVOICEBU " +
                    "from STOP " +
                    "left outer join ROUTESTOP on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, " +
                    "CUSTOMER CUST, " +
                    "CUSTOMER DEBTOR, " +
                    "CURRENCY, " +
                    "CUSTOMERBILLINGINFO CBI, " +
                    "PAYMENTTERMS PT " +
                    "where STOP.ROUTECONTROL_ID = ? " +
                    "and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
                    "and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID " +
                    "and CUST.DEBTOR_ID = CBI.CUSTOMER_ID " +
                    "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
                    "and CUST.ACTIVE = 'Y' " +
                    "and (CUST.DIRECTINVDELIVERIES = 'Y' " +
                    "or CUST.DIRECTINVCLEANWEIGHTS = 'Y' " +
                    "or CUST.DIRECTINVSOILWEIGHTS = 'Y' " +
                    "or CUST.DIRECTINVSALESNOTES = 'Y' " +
                    "or CUST.DIRECTINVALLSERVICES = 'Y') "+
                    "and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID " +
                    "and exists " +
                    "(select * from CUSTOMERACTIVITIES " +
                    "where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                    "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " +
                    "or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " +
                    "or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)) " +
                    "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";
                sqlStatement += (sortAsc? "ASC" : "DESC");
                stmt = con.prepareStatement(sqlStatement);
                // Ten placeholders: invoiceBU three times for each CASE subselect, then the route
                // control, then invoiceBU three times for the EXISTS.
                int idx = 1;
                //preparing inner select on invoicebusinessunit_id
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                //preparing inner select on count invoicebusinessunit_id
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                
                stmt.setLong(idx++, routeControl.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setRoute(routeControl.getRoute());
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(4)));
                    routeStop.getCustomer().setNumber(rs.getLong(5));
                    routeStop.getCustomer().setName(rs.getString(6));
                    routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(7));
                    routeStop.getCustomer().setTaxable(rs.getString(8).equals("Y") ? true : false);
                    routeStop.getCustomer().setCurrency(new Currency(rs.getLong(9)));
                    routeStop.getCustomer().setPaymentMethod(rs.getInt(10));
                    routeStop.getCustomer().setInvoiceCopies(rs.getInt(11));
                    routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(12));
                    // The customer's invoice address (column 13) and, below, the debtor's (column
                    // 17) are optional. When present, each is filled by pdAddress.loadInfo, one
                    // extra query per row.
                    long id = rs.getLong(13);
                    routeStop.getCustomer().setInvoiceAddress((rs.wasNull() ? null : new Address(id)));
                    if (routeStop.getCustomer().getInvoiceAddress() != null)
                    {
                        //if there is an invoiceaddress, retrieve that information
                        pdAddress.loadInfo(trans, routeStop.getCustomer().getInvoiceAddress());
                    }
                    routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(14)));
                    routeStop.getCustomer().getDebtor().setNumber(rs.getLong(15));
                    routeStop.getCustomer().getDebtor().setName(rs.getString(16));
                    //debtor billing info
                    routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
                    id = rs.getLong(17);
                    routeStop.getCustomer().getDebtor().setInvoiceAddress((rs.wasNull() ? null : new Address(rs.getLong(17))));

                    if (routeStop.getCustomer().getDebtor().getInvoiceAddress() != null)
                    {
                        //if there is an invoiceaddress, retrieve that information
                        pdAddress.loadInfo(trans, routeStop.getCustomer().getDebtor().getInvoiceAddress());
                    }
                    routeStop.getCustomer().setLanguage(new Language(rs.getLong(18)));
                    routeStop.getCustomer().setCountry(new Country(rs.getLong(19)));
                    routeStop.getCustomer().getCurrency().setCode(rs.getString(20));
                    routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(21));
                    routeStop.setStopType(rs.getInt(22));
                    routeStop.getCustomer().setChargeResidualValue(rs.getString(23).equals("Y") ? true : false);
                    routeStop.getCustomer().setGarmentInsurance(rs.getInt(24));
                    routeStop.getCustomer().setEmblemSpecification(rs.getInt(25));
                    routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(26));
                    routeStop.getCustomer().setDateActive(rs.getDate(27));
                    routeStop.getCustomer().setLegalName(rs.getString(28));
                    routeStop.getCustomer().getDebtor().setLegalName(rs.getString(29));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(30));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(31));
                    routeStop.getCustomer().setDirectInvDeliveries(rs.getString(32).equals("Y") ? true : false);
                    routeStop.getCustomer().setDirectInvCleanWeights(rs.getString(33).equals("Y") ? true : false);
                    routeStop.getCustomer().setDirectInvSoilWeights(rs.getString(34).equals("Y") ? true : false);
                    routeStop.getCustomer().setDirectInvMinimumAmount(rs.getDouble(35));
                    routeStop.getCustomer().setSplitInvoices(rs.getInt(36));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(37)));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(38));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(39));
                    id = rs.getLong(40);
                    if (rs.wasNull()) {
                        routeStop.getCustomer().setVisitAddress(null);
                    } else {
                        routeStop.getCustomer().setVisitAddress(new Address(id));
                        pdAddress.loadInfo(trans, routeStop.getCustomer().getVisitAddress());
                    }
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(41));
                    // Column 42 is STOP.STOP_ID, carried in SystemUserID as in the other invoice
                    // query.
                    routeStop.setSystemUserID(rs.getLong(42));
                    routeStop.getCustomer().setExtraname1(rs.getString(43));
                    routeStop.getCustomer().setExtraname2(rs.getString(44));
                    routeStop.getCustomer().getDebtor().setExtraname1(rs.getString(45));
                    routeStop.getCustomer().getDebtor().setExtraname2(rs.getString(46));
                    routeStop.getCustomer().setChargeRepairs(rs.getInt(47));
                    routeStop.getCustomer().setDirectInvSalesNotes(rs.getString(48).equals("Y") ? true : false);
                    routeStop.getCustomer().setChargeLossCharge(rs.getString(49).equals("Y") ? true : false);
                    routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(50));
                    routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(51)));
                    routeStop.getCustomer().setVariableServices(rs.getInt(52));
                    routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(53)));
                    routeStop.getCustomer().setDirectInvAllServices("Y".equals(rs.getString(54)));
                    routeStop.getCustomer().getDebtor().setEMail(rs.getString(55));
                    routeStop.getCustomer().setAllCustomerActivities(new ArrayList<CustomerActivities>());
                    // Only direct-all-services customers get a CustomerActivities entry, holding
                    // the invoice business unit from column 56; other customers keep an empty
                    // list.
                    if (routeStop.getCustomer().isDirectInvAllServices()) {
                        CustomerActivities ca = new CustomerActivities();
                        ca.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(56)));
                        routeStop.getCustomer().getAllCustomerActivities().add(ca);
                    }
                    if (rs.getInt(57) > 1) {
                        // The statement is closed before throwing, and the finally closes it
                        // again.
                        DbUtils.close(stmt);
                        throw new ServerArchipelException(" " + getResourceBundle().getString("msgCustInvoiceBU1") +
                            " " + routeStop.getCustomer().getNumber() + " " + routeStop.getCustomer().getName() + " " +
                            getResourceBundle().getString("msgCustInvoiceBU2"));
                    }
                    
                    al.add(routeStop);
                }
                return al;
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns after an SQLException.
        return null;
    }

    /**
     * Collects what is to be delivered on one route control for the session's business unit, in
     * two phases. A four-part UNION ALL reads candidate rows. Rows with route stop id -1 or stop
     * status 3 are taken directly; the rest wait for a delivery-scheme check. The second phase
     * reads the waiting stops' delivery schemes in batches and adds those that pass, skipping ones
     * already taken. The result is sorted with RouteStopComparator.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(Transaction trans, RouteControl routeControl, boolean sortAsc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteStop> routeStopNotMovedIn = new ArrayList<RouteStop>();
        HashMap rsHash = new HashMap();
        // Every branch requires an active customer with an activity processed by the session's
        // business unit, and each appends pdCustomer's customer columns after the first eight.
        try {
            // Branch 1: this route control's stops whose customer has a non-'P' delivery day on
            // the driving day. Branch 2: route stops of stop type 4 on the route that have no stop
            // here but unprocessed delivery variations due by the driving date; stop id and status
            // are -1. Branch 3: stops in status 3 whose customer has no such delivery day. Branch
            // 4: stops without route stop in status 0 or 3, for customers with no routed stop here
            // but with due variations.
            String sqlStatement = new StringBuilder()
                    .append("select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, STOP.CUSTOMER_LINK_ID, ROUTESTOP.STOPTYPE, ROUTESTOP.DELIVERYPOINT_ID, STOP.STOP_ID, STOP.STATUS, ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from STOP, ROUTESTOP, CUSTOMER C ")
                    .append(" where STOP.ROUTECONTROL_ID = ? and ")
                    .append("STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID and ")
                    .append("STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and ")
                    .append("C.ACTIVE = 'Y' and ")
                    .append("exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES ")
                    .append("where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and ")
                    .append("CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) and ")
                    .append("exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY ")
                    .append("where CUSTOMERDELIVERYDAY.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and ")
                    .append("CUSTOMERDELIVERYDAY.DAY_ID = ? and ")
                    .append("CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ")
                    .append("union all ")
                    .append("select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, ")
                    .append("ROUTESTOP.CUSTOMER_ID, ")
                    .append(" ROUTESTOP.STOPTYPE, ROUTESTOP.DELIVERYPOINT_ID,  ")
                    .append("-1, ")
                    .append("-1 , ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from ROUTESTOP, ROUTECONTROL, CUSTOMER C")
                    .append(" where ROUTECONTROL.ROUTECONTROL_id = ? and ")
                    .append("ROUTESTOP.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND ")
                    .append("ROUTESTOP.STOPTYPE = ? AND ")
                    .append("ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID AND ")
                    .append("C.ACTIVE = 'Y' and ")
                    .append("exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA ")
                    .append(" where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and ")
                    .append("CA.PROCESSBUSINESSUNIT_ID = ?) and ")
                    .append("NOT EXISTS (SELECT STOP.STOP_ID FROM STOP  ")
                    .append("WHERE STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND ")
                    .append("STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID) and ")
                    .append("EXISTS (SELECT DELIVERYVARIATIONS.DELIVERYVARIATIONS_ID FROM DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT ")
                    .append("WHERE DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID AND ")
                    .append("DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID AND ")
                    .append("DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID AND ")
                    .append("DELIVERYVARIATIONS.PROCESSED = 'N' AND ")
                    .append("DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) ")
                    .append("union all ")
                    .append("select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID,    ")
                    .append("STOP.CUSTOMER_LINK_ID,")
                    .append("ROUTESTOP.STOPTYPE, ROUTESTOP.DELIVERYPOINT_ID,     ")
                    .append("STOP.STOP_ID, ")
                    .append("STOP.STATUS , ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from STOP, ROUTESTOP, CUSTOMER  C ")
                    .append(" where STOP.ROUTECONTROL_ID = ? and     ")
                    .append("STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID and     ")
                    .append("STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and  ")
                    .append("STOP.STATUS = ? and   ")
                    .append("C.ACTIVE = 'Y' and  ")
                    .append("exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES     ")
                    .append(" where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and     ")
                    .append("CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) and     ")
                    .append("not exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY      ")
                    .append(" where CUSTOMERDELIVERYDAY.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and     ")
                    .append("CUSTOMERDELIVERYDAY.DAY_ID = ? and     ")
                    .append("CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ")
                    .append("union all ")
                    .append("select distinct -1, STOP.STOPNUMBER, null, STOP.Customer_Link_Id, ")
                    .append("1 , null, STOP.STOP_ID,")
                    .append("STOP.STATUS,  ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from STOP, ROUTECONTROL, CUSTOMER C ")
                    .append(" where ROUTECONTROL.ROUTECONTROL_id = ? ")
                    .append("and ROUTECONTROL.Routecontrol_Id = STOP.Routecontrol_Id ")
                    .append("and Stop.status in (?,?) ")
                    .append("and nvl(stop.routestop_id, 0) = 0 ")
                    .append("AND STOP.Customer_Link_Id = C.CUSTOMER_ID ")
                    .append("AND C.ACTIVE = 'Y'  ")
                    .append("and exists ")
                    .append("(select CUSTOMERACTIVITIES.CUSTOMER_ID ")
                    .append("from CUSTOMERACTIVITIES ")
                    .append("where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.Customer_Link_Id ")
                    .append("and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ")
                    .append("and NOT EXISTS ")
                    .append("(SELECT st.stop_id ")
                    .append("FROM STOP st ")
                    .append("WHERE st.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID ")
                    .append("AND st.customer_link_id = stop.customer_link_id ")
                    .append("and st.routestop_id is not null) ")
                    .append("and EXISTS ")
                    .append("(SELECT DELIVERYVARIATIONS.DELIVERYVARIATIONS_ID ")
                    .append("FROM DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT ")
                    .append("WHERE DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("AND DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID ")
                    .append("AND DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID ")
                    .append("AND (DISTRIBUTIONPOINT.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR NVL(STOP.DELIVERYPOINT_ID, 0) = 0) ")
                    .append("AND DELIVERYVARIATIONS.PROCESSED = 'N' ")
                    .append("AND DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Fourteen placeholders in branch order. Branch 1 takes route control, business unit
            // and day number. Branch 2 takes route control, stop type 4 and business unit. Branch
            // 3 takes route control, status 3, business unit and day number. Branch 4 takes route
            // control, statuses 0 and 3, and business unit.
            stmt.setLong(index++, routeControl.getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate()));
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 4);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate()));
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            ArrayList<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());
            while (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setStopNumber(rs.getInt(2));
                // Columns 3 and 6 are both ROUTESTOP.DELIVERYPOINT_ID, and each sets the delivery
                // point when not NULL.
                long id1 = rs.getLong(3);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(id1));
                }
                routeStop.setStopType(rs.getInt(5));
                long id = rs.getLong(6);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                }
                routeStop.setStopID(rs.getLong(7));
                int stopStatus = rs.getInt(8);
                routeStop.setCustomer(new Customer(rs.getLong(4)));
                // Customer columns start at position 9, after the eight fixed ones.
                pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), 9, false);
                // Rows from branches 2 and 4 (route stop id -1) and rows in status 3 are taken as
                // they are. Other rows wait in routeStopNotMovedIn for the scheme check.
                boolean found = routeStop.getID() == -1L || stopStatus == 3;
                if (!found) {
                    routeStopNotMovedIn.add(routeStop);
                    continue;
                }
                // The key joins route stop id, delivery point id (-1 when none) and status, for
                // example 1234*56*3. This stops the second phase from adding a route stop already
                // taken in the same form.
                String key = String.valueOf(routeStop.getID() + "*" + (routeStop.getDeliveryPoint() != null ? routeStop.getDeliveryPoint().getID() : -1L) + "*" + stopStatus);
                rsHash.put(key, key);
                al.add(routeStop);
            }
            DbUtils.close(rs, stmt);
            StringBuilder sqlWhere = new StringBuilder("");
            if (routeStopNotMovedIn != null && routeStopNotMovedIn.size() > 0) {
                sqlStatement = new StringBuilder()
                        .append("select A.ROUTESTOP_ID,\n")
                        .append("       B.DELIVERYSCHEME_ID,\n")
                        .append("       B.FREQUENCY,\n")
                        .append("       B.OFFSETWEEK,\n")
                        .append("       B.CODE\n")
                        .append("       , rs.deliverypoint_id, s.status,")
                        .append("       rs.STOPTYPE,\n")
                        .append("       s.STOP_ID,\n")
                        .append("       s.CUSTOMER_LINK_ID, \n")
                        .append(pdCustomer.getTableFields(false))
                        .append("  from DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B, routestop rs, stop s, customer c \n")
                        .append(" where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID\n")
                        .append(" and rs.routestop_id=a.routestop_id\n")
                        .append(" and s.routestop_id=rs.routestop_id\n")
                        .append(" and s.ROUTECONTROL_ID = ?\n")
                        .append(" and s.status=? ")
                        .append(" and c.customer_id = s.CUSTOMER_LINK_ID \n")
                        .append(" AND A.ROUTESTOP_ID IN ( ")
                        .toString();
                // route stop ids are queried in batches to keep the IN list short
                int step = 1000;
                int kMin = 0;
                // An IN list holds at most step ids. Example with 2500 waiting stops: the batches
                // are 0-999, 1000-1999 and 2000-2499, then kMin and kMax both reach 2500 and the
                // loop ends. With exactly 1000 stops, one batch runs.
                int kMax = routeStopNotMovedIn.size() > step ? step : routeStopNotMovedIn.size();
                while (kMax != kMin && kMax <= routeStopNotMovedIn.size()) {
                    for (int i = kMin; i < kMax; i++) {
                        RouteStop obj = routeStopNotMovedIn.get(i);
                        // Ids are joined with ", " except after the last id of the batch.
                        ABSUtil.concatenateStringsToStringBuilder(sqlWhere, new String[]{String.valueOf(obj.getID()), (i < kMax - 1 ? ", " : "")});
                    }
                    DbUtils.close(rs, stmt);
                    index = 1;
                    // Only stops in status 0 are looked up, and only route stops with a delivery
                    // scheme per stop return rows. A waiting stop without both finds no row and is
                    // left out.
                    stmt = con.prepareStatement(sqlStatement + sqlWhere.toString() + ")");
                    stmt.setLong(index++, routeControl.getID());
                    stmt.setInt(index++, 0);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // indexOf relies on RouteStop.equals to find the waiting object for the
                        // returned id.
                        int routeStopIDIdx = routeStopNotMovedIn.indexOf(new RouteStop(rs.getLong(1)));
                        if (routeStopIDIdx >= 0) {
                            RouteStop foundRS = routeStopNotMovedIn.get(routeStopIDIdx);
                            DeliveryScheme delScheme = new DeliveryScheme(rs.getLong(2), rs.getString(5), rs.getInt(3), rs.getInt(4));
                            long id = rs.getLong(6);
                            if (!rs.wasNull()) {
                                foundRS.setDeliveryPoint(new DeliveryPoint(id));
                            }
                            int stopStatus = rs.getInt(7);
                            foundRS.setStopType(rs.getInt(8));
                            foundRS.setStopID(rs.getLong(9));
                            foundRS.setCustomer(new Customer(rs.getLong(10)));
                            pdCustomer.readDataIntoObject(rs, foundRS.getCustomer(), 11, false);
                            // A row is accepted when its scheme is active on the driving date or
                            // the route stop id is positive. It is then added only if neither its
                            // key nor the object is already in the result.
                            if (DeliverySchemeProcedures.isDeliverySchemeActive(delScheme, routeControl.getDrivingDate()) || foundRS.getID() > 0L) {
                                String key = String.valueOf(foundRS.getID() + "*" + (foundRS.getDeliveryPoint() != null ? foundRS.getDeliveryPoint().getID() : -1L) + "*" + stopStatus);
                                if (!rsHash.containsKey(key) && !al.contains(foundRS)) {
                                    al.add(foundRS);
                                }
                            }
                        }
                    }
                    // Moves on to the next batch and starts a fresh IN list.
                    kMin = kMax;
                    kMax = Math.min(kMax + step, routeStopNotMovedIn.size());
                    sqlWhere = new StringBuilder("");
                }
            }
            // Sorting happens in memory because the four branches and the second phase are merged
            // without a shared ORDER BY.
            RouteStopComparator comparator = new RouteStopComparator(this, sortAsc);
            Collections.sort(al, comparator);
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * returns RouteStop which are available to generate a Consignment Note.
     * <p>
     * Only RouteStops which belongs to Customer with ConsignmentNoteLevel > 0
     * are returned.
     * </p>
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(Transaction trans, long routeID) throws ServerArchipelException {
        // Same query with no delivery date, so stops of every date range are returned.
        return getRouteStopsAtCustomersToConsignment(trans, routeID, null);
    }

    /**
     * Returns stops on the route whose customer has a consignment note level above 0 and is either
     * processed by, or defaults to, the session's business unit. With deldate, only stops active
     * on it are returned: active on or before, inactive after. Ordered by stop number; a NULL
     * delivery point stays null.
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(Transaction trans, long routeID, Date deldate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.CONSIGNMENTNOTELEVEL, ROUTESTOP.DELIVERYPOINT_ID from ROUTESTOP, CUSTOMER where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CONSIGNMENTNOTELEVEL > 0 and (exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) or CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) ";
                if (deldate != null) {
                    sqlStatement += "and ROUTESTOP.DATEACTIVE<=? and ROUTESTOP.DATEINACTIVE>? ";
                }
                sqlStatement += "order by ROUTESTOP.STOPNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeID);
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                if (deldate != null) {
                    stmt.setDate(4, deldate);
                    stmt.setDate(5, deldate);
                }
                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(3)));
                    routeStop.getCustomer().setNumber(rs.getLong(4));
                    routeStop.getCustomer().setName(rs.getString(5));
                    routeStop.getCustomer().setConsignmentNoteLevel(rs.getInt(6));
                    long delPointID = rs.getLong(7);
                    if (!rs.wasNull()) {
                        routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                    } else {
                        routeStop.setDeliveryPoint(null);
                    }
                    al.add(routeStop);
                }
                return al;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException {
        // Garment variant without justFirstRecord, so every matching stop is returned.
        return getRouteStopForCustomerForGarments(trans, customerID, deliveryPointID, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(Transaction trans, long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException {
        // Type of merchandise 2 is the value existsOtherStopsWithGarmentDeliveryDays also filters
        // on.
        return getRouteStopForCustomer(trans, customerID, deliveryPointID, 2, justFirstRecord);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID, long deliveryPointID, int typeOfMerchandise) throws ServerArchipelException {
        return getRouteStopForCustomer(trans, customerID, deliveryPointID, typeOfMerchandise, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord) throws ServerArchipelException {
        // Delegates with both flags false, so all matching stops active today are returned.
        return getRouteStopForCustomer(trans, customerID, deliveryPointID, typeOfMerchandise, false, false);
    }

    /**
     * Finds the customer's route stops, with route and return route, on routes whose driving day
     * is a customer delivery day of type 'D' or 'B'. The merchandise type filter applies only when
     * the type is 1 or 2. Without futureStops, the stop must be active today; with it, any stop
     * not yet ended qualifies. deliveryPointID follows the -1 / -2 / id convention of
     * getRouteStopForCustomerForDate.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID,
            long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord, boolean futureStops)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID, "
                    + "RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, " + getCFsDescriptionSubSelect(
                    "RETR.DRIVINGDAY_ID", "DAY") + " , RS.STOPTYPE ";
            if (futureStops) {
                // With futureStops, stops already started come first (prio 0), ordered by driving
                // day id. Stops starting later (prio 1) follow, ordered by time until their start,
                // then route number. Example: a stop starting three days ahead gets prio 1 and a
                // value near 3, while a running stop on driving day 2 gets prio 0 and 2.
                sqlStatement += ", RS.STOPNUMBER, decode(sign(trunc(RS.Dateactive) - sysdate), 1, 1, 0) prio, "
                        + "decode(sign(trunc(RS.Dateactive) - sysdate), 1, trunc(RS.Dateactive) - sysdate, "
                        + "R.DRIVINGDAY_ID) noOfDaysBetween ";
            }
            sqlStatement += ", R.CODEONLABEL ";
            sqlStatement += "from ROUTESTOP RS, ROUTE R, ROUTE RETR " + "where RS.CUSTOMER_ID = ? and "
                    + "RS.ROUTE_ID = R.ROUTE_ID and " + "RS.RETURNROUTE_ID = RETR.ROUTE_ID and "
                    + "exists (select * from CUSTOMERDELIVERYDAY CDD " + "where CDD.CUSTOMER_ID = RS.CUSTOMER_ID and "
                    + "CDD.DAY_ID = R.DRIVINGDAY_ID and "
                    + (typeOfMerchandise == 2 || typeOfMerchandise == 1 ? "CDD.TYPEOFMERCHADISE = ? and "
                            : "") + "CDD.DELIVERYTYPE in ('D', 'B')) and ";
            if (futureStops) {
                sqlStatement += "trunc(RS.Dateinactive) >? ";
            } else {
                sqlStatement += "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ";
            }
            if (deliveryPointID != -1) {
                if (deliveryPointID >= 0) {
                    sqlStatement += "and RS.DELIVERYPOINT_ID = ? ";
                } else if (deliveryPointID == -2L) {
                    sqlStatement += "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
                }
            }
            if (futureStops) {
                sqlStatement += "order by prio, noOfDaysBetween, R.ROUTENUMBER";
            } else {
                sqlStatement += "order by R.DRIVINGDAY_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // The first placeholder is the language id for the return route's day description
            // subselect, so it is bound before the customer.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, customerID);
            if (typeOfMerchandise == 2 || typeOfMerchandise == 1) {
                stmt.setInt(i++, typeOfMerchandise);
            }
            // One date with futureStops (inactive after today), two otherwise (active on or before
            // today, inactive after).
            stmt.setDate(i++, new Date(System.currentTimeMillis()));
            if (!futureStops) {
                stmt.setDate(i++, new Date(System.currentTimeMillis()));
            }
            if (deliveryPointID >= 0) {
                stmt.setLong(i++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            ArrayList<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getReturnRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                routeStop.setStopType(rs.getInt(idx++));
                if (futureStops) {
                    routeStop.setStopNumber(rs.getInt(idx++));
                    // skip the prio and noOfDaysBetween columns
                    idx++;
                    idx++;
                }
                routeStop.getRoute().setCodeOnLabel(rs.getString(idx++));

                al.add(routeStop);
                // justFirstRecord stops after the first row in the query's order.
                if (justFirstRecord) {
                    break;
                }
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs,
                    stmt);
        }
    }

    /**
     * Message used by storeAll's error handling: the route stop's toString placed between two
     * resource strings.
     */
    protected String getErrorMessage(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return getResourceBundle().getString("Route_Stop") + " " + routeStop + " "
                + getResourceBundle().getString("cannot_be_saved_1");
    }

    /**
     * Maps only the ROUTE and CUSTOMER properties; any other name raises IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTE")) {
            return "ROUTE_ID";
        } else if (property.equals("CUSTOMER")) {
            return "CUSTOMER_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID)
            throws ServerArchipelException {
        // No date filters: the customer's lowest stop number on the route, whatever its dates.
        return getRouteStopForCustomerForRoute(trans, customerID, routeID, null);
    }

    @Override
    public RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID, java.sql.Date routeActiveDate) throws ServerArchipelException {
        return getRouteStopForCustomerForRoute(trans, customerID, routeID, routeActiveDate, null);
    }

    /**
     * Each given date adds the same truncated active-on-date filter, so with both dates the stop
     * must be active on both. Rows are ordered by stop number and the lowest is returned. Column 2
     * is a blank literal and is skipped. Returns null when nothing matches.
     */
    @Override
    public RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID, java.sql.Date routeActiveDate, java.sql.Date invoiceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ROUTESTOP_ID, ' '," +
                    "STOPNUMBER, DELIVERYPOINT_ID, CONTACTPERSON_ID, STOPTYPE, CHARGEDELIVERYFEE " +
                    "from ROUTESTOP " +
                    "where ROUTESTOP.ROUTE_ID = ? AND ROUTESTOP.CUSTOMER_ID = ? ";
            if (routeActiveDate != null) {
                sqlStatement += "and trunc(ROUTESTOP.Dateactive) <=? and trunc(ROUTESTOP.Dateinactive) >? ";
            }
            if (invoiceDate != null) {
                sqlStatement += "and trunc(ROUTESTOP.Dateactive) <=? and trunc(ROUTESTOP.Dateinactive) >? ";
            }

            sqlStatement += "order by STOPNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            int idx = 3;
            if (routeActiveDate != null) {
                stmt.setDate(idx++, routeActiveDate);
                stmt.setDate(idx++, routeActiveDate);
            }
            if (invoiceDate != null) {
                stmt.setDate(idx++, invoiceDate);
                stmt.setDate(idx++, invoiceDate);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            RouteStop routeStop = new RouteStop(rs.getLong(1));
            routeStop.setStopNumber(rs.getInt(3));

            DeliveryPoint delpnt = null;
            long delivPoint_id = rs.getLong(4);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(delivPoint_id));
            }
            long contactperson_id = rs.getLong(5);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(contactperson_id));
            }
            routeStop.setStopType(rs.getInt(6));
            routeStop.setDeliveryFee(rs.getInt(7));
            return routeStop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Soil ticket count of the first row for the route, customer and stop number; 0 when no row
     * exists or after a handled error.
     */
    public int getNumberOfPrintedSoilTickets(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select r.soiltickets " +
                    "from ROUTESTOP r " +
                    "where r.ROUTE_ID = ? and r.CUSTOMER_ID = ? and r.stopnumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setInt(3, stopNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Without the active filter, a stop of any date range counts.
     */
    @Override
    public long isRouteStopDefinedForCustomer(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException {
        return isRouteStopDefinedForCustomer(trans, customerID, routeID, stopNumber, false);
    }

    /**
     * Returns the id of a matching route stop, or -1. With onlyactive, the stop must be active
     * today. There is no ORDER BY, so when several stops match, which id is returned is left to
     * the database.
     */
    @Override
    public long isRouteStopDefinedForCustomer(Transaction trans, long customerID, long routeID, int stopNumber, boolean onlyactive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = "select RS.ROUTESTOP_ID " +
                    "from ROUTESTOP RS " +
                    "where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID = ? ";
            if (onlyactive) {
                sqlStatement += "and trunc(RS.dateactive) <= ? and trunc(RS.dateinactive) > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            if (onlyactive) {
                stmt.setDate(4, today);
                stmt.setDate(5, today);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when any route stop of another customer has this route and stop number, whatever its
     * dates.
     */
    @Override
    public boolean isRouteStopDefinedForAnotherCustomer(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * " +
                    "from ROUTESTOP RS " +
                    "where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID != ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the route has a route stop whose inactive date is still ahead of the database
     * clock, including stops that start in the future.
     */
    @Override
    public boolean isRouteStopDefinedForRoute(Transaction trans, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * " +
                    "from ROUTESTOP RS " +
                    "where RS.ROUTE_ID = ? and RS.Dateinactive > sysdate";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts the customer's other route stops on routes whose driving day is a customer delivery
     * day with merchandise type 2, ignoring dates. count(*) returns one row even for zero, so the
     * exhausted branch is only a guard.
     */
    @Override
    public boolean existsOtherStopsWithGarmentDeliveryDays(Transaction trans, long customerID, long routeStopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) " +
                    "from ROUTESTOP RS, ROUTE R, CUSTOMERDELIVERYDAY CDD " +
                    "where RS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID != ? and " +
                    "RS.ROUTE_ID = R.ROUTE_ID and " +
                    "R.DRIVINGDAY_ID = CDD.DAY_ID and " +
                    "CDD.CUSTOMER_ID = RS.CUSTOMER_ID and " +
                    "CDD.TYPEOFMERCHADISE = 2 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeStopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1) != 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Route stops of the customer on the route that are active today, in stop-number order. The
     * instructions are read as a plain string.
     */
    @Override
    public ArrayList getRouteStopsForCustomerAndRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        Date today = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = " select ROUTESTOP_ID, ROUTELISTINSTRUCTIONS,  STOPNUMBER, DATEACTIVE, DATEINACTIVE " +
                    " from ROUTESTOP " +
                    " where ROUTESTOP.ROUTE_ID = ? and " +
                    "ROUTESTOP.CUSTOMER_ID = ? " +
                    " AND ROUTESTOP.DATEACTIVE <= ? " +
                    "AND ROUTESTOP.DATEINACTIVE > ? " +
                    " order by STOPNUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);

            rs = stmt.executeQuery();
            while (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setRoutListInstructions(rs.getString(2));
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setActiveDate(rs.getDate(4));
                routeStop.setInactiveDate(rs.getDate(5));
                al.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * True when any route stop exists for the pair, whatever its dates.
     */
    @Override
    public boolean hasRouteStopsForCustomerAndRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "select STOPNUMBER " +
                    "from ROUTESTOP " +
                    "where ROUTESTOP.ROUTE_ID = ? and " +
                    "ROUTESTOP.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Counts stops not yet ended (truncated inactive date after today) on routes driving on dayID.
     * Stops starting in the future count too.
     */
    @Override
    public int getNoOfRouteStopsForCustomerAndDay(Transaction trans, long customerID, long dayID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R " +
                    "where RS.ROUTE_ID = R.ROUTE_ID and " +
                    "RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ? " +
                    "and trunc(RS.Dateinactive) >?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, dayID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // even if the result of query is 0 you find a table with one record in it
                // having the value 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getNoOfRouteStopsForCustomer(Transaction trans, long customerID, long delPointID, long plantID) throws ServerArchipelException {
        // Counts stops of every date range.
        return getNoOfRouteStopsForCustomer(trans, customerID, delPointID, plantID, false);
    }

    /**
     * Counts the customer's route stops on routes of the plant. A delivery point id above 0 counts
     * stops for that point plus stops without one; 0 or below counts all. onlyActive limits the
     * count to stops active today.
     */
    public int getNoOfRouteStopsForCustomer(Transaction trans, long customerID, long delPointID, long plantID, boolean onlyActive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R " +
                    "where RS.CUSTOMER_ID = ? " +
                    "AND RS.ROUTE_ID = R.ROUTE_ID " + // only looking at routes of the given plant
                    "AND R.PLANT_ID = ? ";
            if (delPointID > 0) {
                sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
            }
            if (onlyActive) {
                sqlStatement += " AND trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >?";
            }
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, plantID);
            if (delPointID > 0) {
                stmt.setLong(idx++, delPointID);
            }
            if (onlyActive) {
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));

            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // even if the result of query is 0 you find a table with one record in it
                // having the value 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Retrieves the specific routelist instruction for this routestop.
	 *
	 * @param		trans transaction.
	 * @param		routeStopID id of the routestop.
	 *
	 * @return		The routelist instructions for the given routestop.
	 *
	 * @throws		ServerArchipelException.
	 *
	 */
	@Override
	public String getRouteListInstructions(Transaction trans, long routeStopID) throws ServerArchipelException
	{
		// Returns the full instructions text, read through a character stream. Returns null when
		// the route stop does not exist or after a handled error.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, routeStopID);

			rs = stmt.executeQuery();

			if(rs.next())
			{
				return getStrFromReader(rs.getCharacterStream(1));
			}
			else
			{
				return null;
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lock query for one route stop's update info: FOR UPDATE when isOracleServer() is true,
	 * otherwise a select with holdlock and rowlock table hints.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		if(isOracleServer())
		{
			return "select systemuser_id, timestamp from ROUTESTOP where routestop_id = ? for update";
		}
		return "select systemuser_id, timestamp from ROUTESTOP with (holdlock,rowlock) where routestop_id = ? ";
	}

	/**
	 * Same dialect split, but locking every stop row of a route; storeAll runs it before writing.
	 */
	private static String getLockOnRouteID()
	{
		if(isOracleServer())
		{
			return "select 1 from ROUTESTOP where route_id = ? for update";
		}
		return "select 1 from ROUTESTOP with (holdlock,rowlock) where route_id = ? ";
	}

	/**
	 * Remove hook entry by id: parent id 0 and a RouteStop holding only the id;
	 * actionsBeforeRemove loads the rest.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		actionsBeforeRemove(trans, 0, new RouteStop(id));
	}

	/**
	 * Runs before a route stop row is deleted. Stops keep their rows but lose their reference to
	 * it first; an error there goes to ExceptionHandlerServer.handle. The route stop and its route
	 * are then loaded. When either sorting module is installed, the delivery service checks the
	 * sort batch, with the resource message used when deletion is not possible.
	 */
	@Override
	protected void actionsBeforeRemove(Transaction trans, long parentID, RouteStop po) throws ServerArchipelException
	{
		RouteStop rs = po;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = "update stop set routestop_id = null where routestop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, rs.getID());

			stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try	{ DbUtils.close(stmt); } catch(Exception sqle) { ExceptionHandlerServer.handle(sqle); }
		}

		loadInfo(trans, rs);
		pdRoute.loadInfo(trans, rs.getRoute());

		boolean useSystemSorting = false;
		try
		{
			// A failure to read the module list is only logged and leaves the sort check off.
			useSystemSorting =
				AppServer.getInstance().hasModule("SORTINGSYSTEM") || AppServer.getInstance().hasModule("SORTINGSUPPORT");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot check modules SORTINGSYSTEM, SORTINGSUPPORT");
		}

		if(useSystemSorting)
		{
			deliveryService.checkCanChangeRouteStopSortBatch(trans, rs, getResourceBundle().getString("msgDeleteNotPossibble"));
		}
	}

	/**
	 * Ids of the customer's route stops on routes of the plant, of any dates; null after a handled
	 * error.
	 */
	public ArrayList getRouteStopsForCustomerAndPlant(Transaction trans, long customerID, long plantID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList routeStops = new ArrayList();
		try
		{
			String sqlStatement = "select ROUTESTOP_ID from ROUTESTOP, ROUTE where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = ? AND ROUTE.PLANT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, plantID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				routeStops.add(new RouteStop(rs.getLong(1)));
			}
			return routeStops;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns an arraylist containing all routestops of a specified sortbatch
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException{
		// Takes its own transaction from TransactionManager and releases it in finally, so it is
		// not part of any caller's transaction. It unions stops that name the batch as their
		// specific sort batch with stops that have none and whose route names it; UNION also
		// removes duplicate rows. Visit address and delivery point are loaded per row.
		Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();
			stmt = null;
			rs = null;

			String sqlStatement = "SELECT RS.ROUTESTOP_ID,  RS.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  RS.DELIVERYPOINT_ID,  RS.ROUTE_ID , R.ROUTENUMBER, R.DESCRIPTION "
				+	" FROM ROUTESTOP RS, ROUTE R, SORTBATCHDEFINITION S , CUSTOMER C "
				+	" WHERE (RS.SPECIFICSORTBATCHDEFINITION_ID = S.SORTBATCHDEFINITION_ID"
				+	" AND RS.ROUTE_ID = R.ROUTE_ID  AND RS.CUSTOMER_ID = C.CUSTOMER_ID "
				+	" AND S.SORTBATCHDEFINITION_ID = ?)"
				+	" UNION "
				+	"SELECT RS.ROUTESTOP_ID,  RS.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  RS.DELIVERYPOINT_ID, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION "
				+	" FROM ROUTESTOP RS, ROUTE R, SORTBATCHDEFINITION S , CUSTOMER C "
				+	" WHERE (R.SORTBATCHDEFINITION_ID = S.SORTBATCHDEFINITION_ID AND nvl(RS.SPECIFICSORTBATCHDEFINITION_ID, 0) = 0 "
				+	" AND RS.ROUTE_ID = R.ROUTE_ID AND RS.CUSTOMER_ID = C.CUSTOMER_ID "
				+	" AND S.SORTBATCHDEFINITION_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, batchID);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			idx = 0;
			while(rs.next())
			{
				idx = 1;
				RouteStop routestop = new RouteStop(rs.getLong(idx++));
				routestop.setStopNumber(rs.getInt(idx++));

				Customer cust = null;

				long customer_id = rs.getLong(idx++);
				// When the customer id is NULL, the three customer columns are skipped so later
				// positions stay aligned; the route columns below are handled the same way.
				if(!rs.wasNull())
				{
					cust = new Customer(customer_id);
					cust.setNumber(rs.getLong(idx++));
					cust.setName(rs.getString(idx++));

					Address visitadr = new Address(rs.getLong(idx++));
					pdAddress.loadInfo(trans, visitadr);
					cust.setVisitAddress(visitadr);
				}
				else
				{
					idx++;
					idx++;
					idx++;
				}

				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;
				long delivPoint_id = rs.getLong(idx++);
				if(!rs.wasNull())
				{
					delpnt = new DeliveryPoint(delivPoint_id);
					pdDeliveryPoint.loadInfo(trans, delpnt);
				}

				routestop.setDeliveryPoint(delpnt);

				Route route = null;
				long route_id = rs.getLong(idx++);
				if(!rs.wasNull())
				{
					route = new Route(route_id);
					route.setRouteNumber(rs.getInt(idx++));
					route.setDescription(rs.getString(idx++));
				}
				else
				{
					idx++;
					idx++;
				}

				routestop.setRoute(route);
				al.add(routestop);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try { DbUtils.close(rs, stmt); }
			finally { TransactionManager.getInstance().releaseTransaction(trans); }
		}

		return al;
	}

	/**
	 * Returns an arraylist containing all routestops of a specified sortbatch with their inscanned count
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException
	{
		// Own transaction, as in getAllSortBatchDefinitionsContents. Each route stop and customer
		// in the sort batch gets a count: the number of contents rows at expectation level 2, or 0
		// for pairs present only at other levels. Ordered by route id, route number and stop
		// number.
		Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME,"
				+	" C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , COUNT(*) "
				+	"\tFROM SORTBATCHCONTENTS SC, CUSTOMER C , ROUTE R, ROUTESTOP RS"
				+	" WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL = 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID "
				+	"AND RS.ROUTE_ID = R.ROUTE_ID AND  SC.CUSTOMER_ID = RS.CUSTOMER_ID  AND SC.SORTBATCH_ID  = ?  GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, "
				+	"R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, "
				+	"RS.DELIVERYPOINT_ID "
				/** UNION for routestops without correct scanning */
				+	" UNION   "
				+	"SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME,"
				+	" C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , 0  "
				+	"from SORTBATCHCONTENTS SC, CUSTOMER C, ROUTE R, ROUTESTOP RS "
				+	"WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL <> 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID AND"
				+	" RS.ROUTE_ID = R.ROUTE_ID  AND SC.SORTBATCH_ID  = ?  AND"
				+	" (NOT EXISTS("
				+	" SELECT S1.ROUTESTOP_ID, S1.CUSTOMER_ID "
				+	"FROM SORTBATCHCONTENTS S1 WHERE "
				+	"    S1.EXPECTATIONLEVEL = 2 AND SC.ROUTESTOP_ID=S1.ROUTESTOP_ID AND "
				+	"    SC.CUSTOMER_ID = S1.CUSTOMER_ID AND S1.SORTBATCH_ID = SC.SORTBATCH_ID )"
				+	" )"
				+	"   "
				+	"GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID, "
				+	" R.DESCRIPTION, RS.DELIVERYPOINT_ID "
				+	" ORDER BY 3, 4, 5 ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, batchID);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while(rs.next())
			{

				RouteStop routestop = new RouteStop(rs.getLong(1));

				Route route = null;
				// The customer is built only when the route id column is non-zero, the same test
				// as for the route.
				if((rs.getLong(3) != 0))
				{
					route = new Route(rs.getLong(3));
					route.setRouteNumber(rs.getInt(4));
					route.setDescription(rs.getString(9));
				}

				routestop.setRoute(route);
				routestop.setStopNumber(rs.getInt(5));

				Customer cust = null;
				if((rs.getLong(3) != 0))
				{
					cust = new Customer(rs.getLong(2));
					cust.setNumber(rs.getLong(6));
					cust.setName(rs.getString(7));
					Address visitadr = new Address(rs.getLong(8));
					pdAddress.loadInfo(trans, visitadr);
					cust.setVisitAddress(visitadr);
				}

				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;
				if(rs.getLong(10) != 0)
				{
					delpnt = new DeliveryPoint(rs.getLong(10));
					pdDeliveryPoint.loadInfo(trans, delpnt);
				}
				routestop.setDeliveryPoint(delpnt);

				// Column 11, the count, is stored through setSortBatchInscanned.
				routestop.setSortBatchInscanned(rs.getLong(11));

				al.add(routestop);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			finally
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

		return al;
	}

	/**
	 * Runs before an update. The stored row is loaded into a separate object on the new route.
	 * With a sorting module, the sort batch change is checked and sort batch contents are moved
	 * from old to new. Date changes are then applied to stops: days added to the active period get
	 * stops through addRouteStops, and days removed have their stops cancelled. Customers allowing
	 * automatic sales also get their standard deliveries ended. Errors after the sort step are
	 * only logged.
	 */
	@Override
	protected void actionsBeforeStore(Transaction trans, RouteStop po) throws ServerArchipelException
	{
		RouteStop oldRouteStop = new RouteStop(po.getID());
		RouteStop newRouteStop = po;

		Route route = newRouteStop.getRoute();

		oldRouteStop.setRoute(route);
		// loadInfo fills oldRouteStop from the database, while newRouteStop still holds the values
		// about to be stored.
		loadInfo(trans, oldRouteStop);
		pdRoute.loadInfo(trans, route);

		boolean useSystemSorting = false;
		try
		{
			useSystemSorting =
				AppServer.getInstance().hasModule("SORTINGSYSTEM") || AppServer.getInstance().hasModule("SORTINGSUPPORT");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot check modules SORTINGSYSTEM, SORTINGSUPPORT");
		}

		if(useSystemSorting)
		{
			deliveryService.checkCanChangeRouteStopSortBatch(trans, oldRouteStop,
				getResourceBundle().getString("msgChangeSDNotPossibble"));

			deliveryService.moveSortBatchContents(trans, oldRouteStop, newRouteStop, false);
		}

		try{

			loadInfo(trans, oldRouteStop);

			pdRoute.loadInfo(trans, route);

			//Add active date
			if(ABSUtil.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) < 0)
			{
				// The start moved earlier, so route controls from the new start up to the day
				// before the old start get stops. Example: an old start of Mar 1 and a new start
				// of Feb 15 give Feb 15 to Feb 28.
				addRouteStops(trans, newRouteStop, newRouteStop.getActiveDate(), oldRouteStop.getActiveDate());
			}

			//Add inactive date
			if(ABSUtil.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) > 0)
			{
				// The end moved later, so route controls from the old end up to the day before the
				// new end get stops.
				addRouteStops(trans, newRouteStop, oldRouteStop.getInactiveDate(), newRouteStop.getInactiveDate());
			}

			ArrayList stops = null;
			Stop stop = null;

			//Cancel stops for active date
			if(ABSUtil.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) > 0)
			{
				try
				{
					//Get the stops which have to be stopped
					RouteStop rs = new RouteStop();
					// Only the active date is set, so getStopsToBeCancelled returns stops driving
					// before the new start, on route controls below packing status 3.
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setActiveDate(newRouteStop.getActiveDate());
					rs.setInactiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(trans, rs);
				}
				catch(Exception e1)
				{
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}

				//Stop the stops
				if(stops != null)
				{
					Iterator it = stops.iterator();
					while(it.hasNext())
					{
						stop = (Stop)it.next();
						billingService.cancelStop(trans, stop.getID(), true);
					}
				}
			}

			//Cancel stops for inactive date
			if(ABSUtil.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) < 0)
			{
				try
				{
					//Get the stops which have to be stopped
					RouteStop rs = new RouteStop();
					// Only the inactive date is set, which selects stops driving on or after the
					// new end. Example: an end moved from Jun 30 to May 31 cancels stops from May
					// 31 on.
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setInactiveDate(newRouteStop.getInactiveDate());
					rs.setActiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(trans, rs);
				}
				catch(Exception e1)
				{
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}

				//Stop the stops
				if(stops != null)
				{
					Iterator it = stops.iterator();
					while(it.hasNext())
					{
						stop = (Stop)it.next();
						billingService.cancelStop(trans, stop.getID(), true);
					}
				}
			}

			// end standard deliveries when automatic sales are allowed for the customer
			if(newRouteStop.getCustomer().isAllowAutomaticSales())
			{
				// Splitting the standard deliveries uses newRouteStop's dates and its route's
				// driving day.
				endStandardDeliveries(trans, newRouteStop);
			}
		}

		catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
	}

	/**
	 * Returns one entry per route driving on dayID in the plant that has a stop for the customer
	 * active on drivingDate, for the delivery point or without one. Each entry holds the lowest
	 * stop number on that route. Its RouteStop id is the route id, because only route columns are
	 * selected.
	 */
	@Override
	public ArrayList getAllRouteStopsForCustomerForDay(Transaction trans, long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try
		{
			con = trans.getConnection();

			stmt = null;
			rs = null;
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, MIN(rs.stopnumber) " +
				"from routestop rs, route r " +
				"where rs.route_id = r.route_id " +
				"      and rs.customer_id = ? " +
				"      and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) " +
				"     and r.drivingday_id = ? " +
				"      and r.plant_id = ? " +
				"      and trunc(rs.dateactive) <= ?\n" +
				"       and trunc(rs.dateinactive) > ? " +
				"GROUP BY R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, dayID);
			stmt.setLong(idx++, plantID);
			stmt.setDate(idx++, drivingDate);
			stmt.setDate(idx++, drivingDate);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			RouteStop rst = new RouteStop();
			Route route = new Route();
			while(rs.next())
			{
				rst = new RouteStop(rs.getLong(1));
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(new Day(dayID));
				rst.setStopNumber(rs.getInt(4));
				rst.setRoute(route);
				al.add(rst);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

    /**
     * Returns stops for the same customer and delivery point, on routes with the same driving day,
     * whose inactive date is after this stop's. The delivery point and the route's driving day
     * must be set, since their ids are read. Stops without a delivery point do not satisfy the
     * equality. Returns an empty list when none match.
     */
    @Override
    public ArrayList getFutureStops(Transaction trans, RouteStop routeStop) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select rs.routestop_id from routestop rs, route r\n"
                    + "where rs.customer_id = ?\n"
                    + "and rs.deliverypoint_id = ?\n"
                    + "and rs.route_id = r.route_id\n"
                    + "and r.drivingday_id = ?\n"
                    + "and rs.dateinactive > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStop.getCustomer().getID());
            stmt.setLong(2, routeStop.getDeliveryPoint().getID());
            stmt.setLong(3, routeStop.getRoute().getDrivingDay().getID());
            stmt.setDate(4, routeStop.getInactiveDate());
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                al.add(new RouteStop(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Moves the stops of fromRouteStop, from startDate on, to toRouteStop on toRouteID. For each
     * source stop, it looks for target route controls in the same week. Each one found receives
     * the stop and its consignment notes, packing notes and invoice headers, and its packing or
     * invoice status may be changed. Target route controls from startDate on that were not used,
     * and whose week has no source route control, get new stops through addStops.
     */
    @Override
    public void moveStopsOfTheMovedRouteStop(Transaction trans,
            RouteStop fromRouteStop, RouteStop toRouteStop,
            long toRouteID, int toStopNumber,
            Date startDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement stmtSel = null;
        PreparedStatement stmtToRoutes = null;
        PreparedStatement stmtFromRoutes = null;
        ResultSet rs = null;
        ResultSet rsSel = null;
        ResultSet rsToRoutes = null;
        ResultSet rsFromRoutes = null;
        String toFoundRoutes = "";
        String sqlStatementSelStart = "select routecontrol.routecontrol_id, routecontrol.PACKINGSTATUS, route.routenumber, route.route_id, "
                + "routecontrol.invoicesgenerated, routecontrol.drivingdate  "
                + "from routecontrol, route "
                + "where routecontrol.route_id = ? "
                + "and routecontrol.route_id = route.route_id "
                + "and routecontrol.drivingdate between ? and ? ";
        // Defaults that hold until a row sets them.
        int fromRCPackingStatus = 2;
        int toRCPackingStatus = 2;
        int fromRCInvoicesGenerated = 1;
        // The SETTLEMENTACTIVE setting decides which route controls may still change: invoices
        // generated below 3 when on, packing status 1 when off. The same choice applies to the
        // source and target queries.
        boolean settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
        try {
            stmtFromRoutes = con.prepareStatement(sqlStatementSelStart);
            String sqlStatement = "select routecontrol.drivingdate, stop.stop_id, routecontrol.PACKINGSTATUS, routecontrol.invoicesgenerated from routecontrol, stop "
                    + "where routecontrol.routecontrol_id = stop.routecontrol_id "
                    + "and stop.routestop_id = ? "
                    + "and routecontrol.route_id = ? "
                    + "and routecontrol.drivingdate >= ?";
            if (settlementActive) {
                sqlStatement += " and routecontrol.invoicesgenerated < 3 ";
            } else {
                sqlStatement += " and routecontrol.PACKINGSTATUS = 1 ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, fromRouteStop.getID());
            stmt.setLong(2, fromRouteStop.getRoute().getID());
            stmt.setDate(3, startDate);
            rs = stmt.executeQuery();
            Date fromRouteControlDate = null;
            long stopID = -1L;
            long routeControlID = -1L;
            Date startWeekDate = null;
            Date endWeekDate = null;
            RouteControl rc = new RouteControl(-1L);
            rc.setRoute(new Route());
            while (rs.next()) {
                fromRouteControlDate = rs.getDate(1);
                stopID = rs.getLong(2);
                fromRCPackingStatus = rs.getInt(3);
                fromRCInvoicesGenerated = rs.getInt(4);
                // Target route controls are searched in the week of the source driving date,
                // between the first and last day given by ABSUtil.
                startWeekDate = ABSUtil.getDateFirstDayOfWeek(fromRouteControlDate);
                endWeekDate = ABSUtil.getDateLastDayOfWeek(fromRouteControlDate);
                String sqlStatementSel = sqlStatementSelStart;
                if (settlementActive) {
                    sqlStatementSel += " and routecontrol.invoicesgenerated < 3 ";
                } else {
                    sqlStatementSel += " and routecontrol.PACKINGSTATUS = 1 ";
                }
                stmtSel = con.prepareStatement(sqlStatementSel);
                stmtSel.setLong(1, toRouteID);
                stmtSel.setDate(2, startWeekDate);
                stmtSel.setDate(3, endWeekDate);
                rsSel = stmtSel.executeQuery();
                boolean foundToRoute = false;
                while (rsSel.next()) {
                    foundToRoute = true;
                    routeControlID = rsSel.getLong(1);
                    // Used route control ids are collected as ",id" pieces, for example
                    // ",101,102", and excluded from the final search.
                    toFoundRoutes += "," + routeControlID;
                    toRCPackingStatus = rsSel.getInt(2);
                    rc.setID(routeControlID);
                    rc.getRoute().setRouteNumber(rsSel.getInt(3));
                    rc.getRoute().setID(rsSel.getLong(4));
                    rc.setInvoicesGenStatus(rsSel.getInt(5));
                    rc.setDrivingDate(rsSel.getDate(6));
                    // The stop keeps its id and moves to the target route control with the new
                    // route stop and stop number. When the week has several target route controls,
                    // the same stop is updated once for each, ending on the last one returned.
                    String sqlStatementUpd = "update stop set routestop_id = ?, routecontrol_id = ?, stopnumber = ?, systemuser_id = ?, "
                            + "timestamp = ? where stop_id = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setLong(1, toRouteStop.getID());
                    stmtUpd.setLong(2, routeControlID);
                    stmtUpd.setInt(3, toStopNumber);
                    stmtUpd.setLong(4, trans.getSysUserID());
                    stmtUpd.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(6, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                    // Consignment notes are found through the stop's packing notes and must still
                    // carry the source stop number and route. They take the target driving date,
                    // stop number and route.
                    sqlStatementUpd = "update consignmentnote set deliverydate= ?, stopnumber = ?, route_id = ?, systemuser_id = ?,"
                            + "timestamp = ? where stopnumber = ? and route_id = ? and consignmentnote_id in (select pn.consignmentnote_id from packingnote pn where pn.stop_id = ?) ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setDate(1, rc.getDrivingDate());
                    stmtUpd.setLong(2, toStopNumber);
                    stmtUpd.setLong(3, rc.getRoute().getID());
                    stmtUpd.setLong(4, this.getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(6, fromRouteStop.getStopNumber());
                    stmtUpd.setLong(7, fromRouteStop.getRoute().getID());
                    stmtUpd.setLong(8, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                    // Packing notes keep their stop_id and take the target route control, stop
                    // number and route.
                    sqlStatementUpd = "update packingnote set stop_id = ?,routecontrol_id = ?,"
                            + "stopnumber = ?,route_id = ?,systemuser_id = ?,timestamp = ? "
                            + "where stop_id = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setLong(1, stopID);
                    stmtUpd.setLong(2, rc.getID());
                    stmtUpd.setLong(3, toStopNumber);
                    stmtUpd.setLong(4, rc.getRoute().getID());
                    stmtUpd.setLong(5, this.getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(7, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();

                    // The stop's invoice headers follow with the target route control, route and
                    // route number.
                    sqlStatementUpd = " UPDATE INVOICEHEADER SET ROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
                            + "STOP_ID = ?, STOPNUMBER = ?, ROUTE_ID = ?, ROUTENUMBER = ?  "
                            + "WHERE STOP_ID = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setLong(1, rc.getID());
                    stmtUpd.setLong(2, trans.getSysUserID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, stopID);
                    stmtUpd.setInt(5, toStopNumber);
                    stmtUpd.setLong(6, rc.getRoute().getID());
                    stmtUpd.setInt(7, rc.getRoute().getRouteNumber());
                    stmtUpd.setLong(8, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                    boolean updateRouteControl = false;
                    boolean updateInvGen = false;
                    // Packing status is written when the target has 1 and the source 2, when the
                    // source has 3, or when the target has 4 and the source does not, which writes
                    // 3. In that last case the 3 also holds for later checks of this source stop.
                    // Otherwise, invoicesgenerated is written when the target has 1 and the source
                    // 2. Example: source packing status 2 and target 1 write 2.
                    if (toRCPackingStatus == 1
                            && fromRCPackingStatus == 2) {
                        updateRouteControl = true;
                    }
                    if (fromRCPackingStatus == 3) {
                        updateRouteControl = true;
                    }
                    if (toRCPackingStatus == 4
                            && fromRCPackingStatus != 4) {
                        updateRouteControl = true;
                        fromRCPackingStatus = 3;
                    }
                    updateInvGen = rc.getInvoicesGenStatus() == 1
                            && fromRCInvoicesGenerated == 2;
                    // With neither change, the loop goes on to the next target route control.
                    if (!(updateRouteControl || updateInvGen)) {
                        continue;
                    }
                    // Only one column is written: packing status if that change applies, otherwise
                    // invoicesgenerated.
                    sqlStatementUpd = "UPDATE ROUTECONTROL SET ";
                    if (updateRouteControl) {
                        sqlStatementUpd += "PACKINGSTATUS = ?, ";
                    } else {
                        sqlStatementUpd += "invoicesgenerated = ?, ";
                    }
                    sqlStatementUpd += " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                            + " WHERE ROUTECONTROL_ID = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    if (updateRouteControl) {
                        stmtUpd.setInt(1, fromRCPackingStatus);
                    } else {
                        stmtUpd.setInt(1, fromRCInvoicesGenerated);
                    }
                    stmtUpd.setLong(2, trans.getSysUserID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, routeControlID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                }
                // A source stop with no target route control that week, driving on or after
                // startDate and with source packing status 1, gets stop status 1.
                if (!foundToRoute && ABSUtil.compareSQLDates(startDate, fromRouteControlDate) <= 0
                        && fromRCPackingStatus == 1) {
                    String sqlUpdateStop = "update stop set status = ? where stop_id = ?";
                    stmtUpd = con.prepareStatement(sqlUpdateStop);
                    int idx = 1;
                    stmtUpd.setInt(idx++, 1);
                    stmtUpd.setLong(idx++, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                }
                rsSel.close();
                stmtSel.close();
            }

            String sqlSelectToRoutes = "select routecontrol.routecontrol_id, routecontrol.drivingdate,routecontrol.PACKINGSTATUS  \n"
                                     + "                                  from routecontrol, route \n"
                                     + "                                  where routecontrol.route_id = ? \n"
                                     + "                                  and routecontrol.route_id = route.route_id \n"
                                     + "                                  and routecontrol.drivingdate >= ? ";
            if (!"".equals(toFoundRoutes)) {
                // replaceFirst removes the leading comma, so ",101,102" becomes "101,102".
                sqlSelectToRoutes += " and routecontrol.routecontrol_id not in (" + toFoundRoutes.replaceFirst(",", "") + ") \n";
            }
            if (settlementActive) {
                sqlSelectToRoutes += " and routecontrol.invoicesgenerated < 3 ";
            } else {
                sqlSelectToRoutes += " and routecontrol.PACKINGSTATUS = 1 ";
            }
            stmtToRoutes = con.prepareStatement(sqlSelectToRoutes);
            stmtToRoutes.setLong(1, toRouteID);
            stmtToRoutes.setDate(2, startDate);
            rsToRoutes = stmtToRoutes.executeQuery();
            long toRoute_ID;
            ArrayList toRoutesIDS = new ArrayList();
            // For each remaining target route control, the source route is checked for any route
            // control in that week, with no status filter; only weeks without one get a new stop.
            while (rsToRoutes.next()) {
                toRoute_ID = rsToRoutes.getLong(1);
                fromRouteControlDate = rsToRoutes.getDate(2);
                startWeekDate = ABSUtil.getDateFirstDayOfWeek(fromRouteControlDate);
                endWeekDate = ABSUtil.getDateLastDayOfWeek(fromRouteControlDate);
                stmtFromRoutes.setLong(1, fromRouteStop.getRoute().getID());
                stmtFromRoutes.setDate(2, startWeekDate);
                stmtFromRoutes.setDate(3, endWeekDate);
                //executed query once gets next element from rsToRoutes and closes rsFromRoutes object
                //Stop record is moved to another routecontrol only if the old stop is not in routecontrol of the another week of eventual foundroutecontrol
                DbUtils.close(rsFromRoutes);
                rsFromRoutes = stmtFromRoutes.executeQuery();
                if (!rsFromRoutes.next()) {
                    toRoutesIDS.add(new RouteControl(toRoute_ID));
                }
            }
            // addStops uses toRouteStop's current stop number and values.
            addStops(trans, toRouteStop, toRoutesIDS);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rsSel, stmtSel);
            DbUtils.close(rsToRoutes, stmtToRoutes);
            DbUtils.close(rsFromRoutes, stmtFromRoutes);
            DbUtils.close(stmtUpd);
        }
    }

    /**
     * Returns the delivery point with its break times and all opening hours for a stop. When the
     * stop's route stop has a delivery point, the stop's own delivery point id is looked up, so it
     * must be set too. Otherwise the customer's delivery point with the lowest code is used.
     * Returns null when no delivery point is found.
     */
    @Override
    public DeliveryPoint getBussHrsPerStop(Transaction trans, Stop stop) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        DeliveryPoint dp = null;
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;
            if (stop.getRouteStop() != null
                    && stop.getRouteStop().getDeliveryPoint() != null) {

                stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime "
                        + "from deliverypoint dp "
                        + "where dp.deliverypoint_id = ? ");
                stmt.setLong(1, stop.getDeliveryPoint().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
                }
            } else {
                stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime "
                        + "from deliverypoint dp "
                        + "where dp.customer_id = ? "
                        + "order by dp.code ");
                stmt.setLong(1, stop.getCustomer().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    dp = new DeliveryPoint(rs.getLong(1));
                }

            }
            if (dp == null) {
                return null;
            }
            // Break times are read from the row found above, before its result set is closed.
            dp.setBreakStartTime(rs.getTime(2));
            dp.setBreakEndTime(rs.getTime(3));
            DbUtils.close(rs, stmt);
            stmt = con.prepareStatement(" select dph.day_id, d.daynumber, dph.starttime, dph.endtime \n"
                    + "             from deliverypoint dp, deliverypointopeninghour dph, day d \n"
                    + "             where dp.deliverypoint_id = ? and \n"
                    + "             dp.deliverypoint_id = dph.deliverypoint_id \n"
                    + "             and dph.day_id = d.day_id \n");
            stmt.setLong(1, dp.getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            DeliveryPointOpeningHour dph;
            while (rs.next()) {
                dph = new DeliveryPointOpeningHour(dp.getID());
                dph.setDay(new Day(rs.getLong(1)));
                dph.getDay().setDayNumber(rs.getByte(2));
                dph.setStartTime(rs.getTime(3));
                dph.setEndTime(rs.getTime(4));
                al.add(dph);
            }
            dp.setOpeningHours(al);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dp;
    }

    /**
     * The caller owns the returned statement and must close it; the parameters are customer id and
     * driving day id. Rows come in ascending scheme frequency, then route and stop number. When
     * the company short name equals CustomerCode.MER's code, two sets of routes are left out:
     * driving day 1 with route number 42, and route numbers 0 to 39.
     */
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(Transaction trans) throws Exception {
        boolean isMER = CustomerCode.MER.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        String sqlStatement
                = "select rs.routestop_id, rs.routelistinstructions, rs.route_id, r.routenumber, \n"
                + "rs.stopnumber, r.drivingday_id, rs.stoptype \n"
                + "from deliveryschemesperstop dsr, deliveryscheme ds, routestop rs, route r \n"
                + "where dsr.customer_id = ? \n"
                + "      and dsr.deliveryscheme_id = ds.deliveryscheme_id \n"
                + "      and dsr.routestop_id = rs.routestop_id \n"
                + "      and rs.route_id = r.route_id \n"
                + "      and r.drivingday_id = ? \n"
                + (isMER ? "     and ( not (r.drivingday_id = 1 and r.routenumber = 42) ) \n"
                        + "     and ( not (r.routenumber >= 0 and r.routenumber <= 39) ) \n" : "  ")
                + "order by ds.frequency asc, r.routenumber, rs.stopnumber ";
        return trans.getConnection().prepareStatement(sqlStatement);
    }

    /**
     * Uses only the first row in that order, with dayNr bound to the driving day id column.
     * Returns null when no row matches or after a handled error.
     */
    public RouteStop getRouteStopForRouteInfoExport(Transaction trans, long customerID, int dayNr) throws ServerArchipelException {
        ResultSet rs = null;
        RouteStop rst = null;
        PreparedStatement stmtRouteStopsForRouteInfoExport = null;
        try {
            stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport(trans);
            stmtRouteStopsForRouteInfoExport.setLong(1, customerID);
            stmtRouteStopsForRouteInfoExport.setInt(2, dayNr);
            rs = stmtRouteStopsForRouteInfoExport.executeQuery();

            if (rs.next()) {
                int idx = 1;
                rst = new RouteStop(rs.getLong(idx++));
                rst.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                rst.setRoute(new Route(rs.getLong(idx++)));
                rst.getRoute().setRouteNumber(rs.getInt(idx++));
                rst.setStopNumber(rs.getInt(idx++));
                rst.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rst.setStopType(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtRouteStopsForRouteInfoExport != null) {
                    stmtRouteStopsForRouteInfoExport.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            try {
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return rst;
    }

    /**
     * Distinct customers with a stop on the route; null, not an empty list, when there are none.
     */
    public ArrayList getCustomersForRoute(Transaction trans, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        try{
            String sqlStatement =  "select distinct c.customer_id, c.customernumber, c.defaultbusinessunit_id \n" +
                                   " from routestop r, customer c \n" +
                                   " where r.route_id = ? \n" +
                                   "       and r.customer_id = c.customer_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);

            Customer cust = null;
            int idx = 1;

            for(rs=stmt.executeQuery();rs.next();){
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

                if (all==null) all = new ArrayList();
                all.add(cust);
            }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return all;
    }

    
    
    /**
     * Delivery schemes linked to the route stop through DELIVERYSCHEMESPERSTOP; the default flag
     * is true for 'Y'.
     */
    @Override
    public ArrayList<DeliveryScheme> getDeliverySchemePerStop(Transaction trans, long routeStopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DeliveryScheme> all = new ArrayList<DeliveryScheme>();
        try{

            String sqlStatement = "select ds.deliveryscheme_id,\n" +
"       ds.code,\n" +
"       ds.defaultdeliveryscheme,\n" +
"       ds.systemuser_id,\n" +
"       ds.timestamp,\n" +
"       ds.frequency,\n" +
"       ds.offsetweek\n" +
"  from routestop rs, deliveryschemesperstop dsps, deliveryscheme ds\n" +
" where rs.routestop_id = dsps.routestop_id\n" +
"   and ds.deliveryscheme_id = dsps.deliveryscheme_id\n" +
"   and rs.routestop_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeStopID);

            int idx = 1;
            DeliveryScheme ds = null;
            for (rs = stmt.executeQuery(); rs.next();) { 
                idx = 1;

                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                ds.setDefault("Y".equals(rs.getString(idx++)));
                ds.setSystemUserID(rs.getLong(idx++));
                ds.setTimestamp(rs.getTimestamp(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));

                all.add(ds); 
            }

        }//try
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }//catch
        finally{
            DbUtils.close(rs,stmt);
        }
        return all;
    }

    
    /**
     * Splits each active standard delivery line of the customer that has an amount on the route's
     * driving day and also on another day. A copy without the driving day's amount starts at the
     * later of the line's and the route stop's active date, and the original ends the day before.
     * Lines whose only amount is on the driving day are left as they are. Lines must be for the
     * stop's delivery point, or any point when the stop has none, and be inactive after the stop's
     * inactive date.
     */
    @Override
    public void endStandardDeliveries(Transaction trans, RouteStop routeStop) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StandardDeliveryLine> list = new ArrayList<StandardDeliveryLine>();
        try{
                String sqlStatement = "select sdl.standarddeliveryline_id,\n" +
"       (select count(1)\n" +
"          from standarddeliveryamount sdam\n" +
"         where sdam.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
"           and sdam.day_id <> r.drivingday_id)\n" +
"  from (standarddeliveryline sdl\n" +
"        join(standarddelivery sd join(distributionpoint dp join department d on\n" +
"                  dp.department_id = d.department_id) on\n" +
"             sd.distributionpoint_id = dp.distributionpoint_id) on\n" +
"        sdl.standarddelivery_id = sd.standarddelivery_id),\n" +
"       routestop rs\n" +
"  join route r on rs.route_id = r.route_id\n" +
" where d.customer_id = rs.customer_id\n" +
"   and (rs.deliverypoint_id is null or\n" +
"       rs.deliverypoint_id = dp.deliverypoint_id)\n" +
"   and sdl.dateinactive > ?\n" +
"   and rs.routestop_id = ?\n" +
"   and exists\n" +
" (select sda.day_id\n" +
"          from standarddeliveryamount sda\n" +
"         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
"           and sda.day_id = r.drivingday_id)";

                stmt = con.prepareStatement(sqlStatement); // route stop inactive date sent 
                stmt.setDate(1,routeStop.getInactiveDate());
                stmt.setLong(2,routeStop.getID());        
                long amount = 0;
                for (rs=stmt.executeQuery(); rs.next();) { // for all active del lines, find amount
                    amount = rs.getLong(2);              
                    // Example: a line active from Jan 1 with Monday and Wednesday amounts, on a
                    // Monday route whose stop is active from Mar 1. It becomes an original ending
                    // the day before Mar 1 and a copy from Mar 1 with only Wednesday.
                    if (amount > 0){
                        StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1)); // get the deliveryline by id
                        pdStandardDeliveryLine.load(trans,sdl);                                      // load it from db
                        StandardDeliveryLine sdl2 = (StandardDeliveryLine)sdl.makeCopy();
                        sdl2.setID(-1);//create a new line copy
                        sdl2.setDateActive(ABSUtil.getMaxDate(sdl.getDateActive(),routeStop.getActiveDate()));//the later of both dates
                        AmountPerDay amountPerDay;
                        for(Iterator it = sdl2.getAllAmounts().iterator(); it.hasNext() ;){//remove the route's driving day from the copy
                            amountPerDay = (AmountPerDay)it.next();
                            // The loop breaks right after the removal, so the iterator is not
                            // advanced over the changed list, and only the first amount for that
                            // day number is removed.
                            if (amountPerDay.getDayNumber()  == routeStop.getRoute().getDrivingDay().getDayNumber()){
                                sdl2.getAllAmounts().remove(amountPerDay);
                                break;
                            }
                        }
                        // The original line ends the day before the copy begins, and is stored
                        // before the copy is created, so the two do not overlap.
                        sdl.setDateInactive(ABSUtil.getDatePlusDays(sdl2.getDateActive(), -1));                       
                        pdStandardDeliveryLine.storeInfo(trans, sdl);
                        pdStandardDeliveryLine.create(trans, sdl2);
                    }//if (amount > 0)
               }//for                
        }//try
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }//catch
        finally{
            DbUtils.close(rs,stmt);
        }
    }

    
    /**
     * Returns the next stop number after the customer's highest on the route. Example: stops 2 and
     * 5 give 6. No stop gives NULL, read as 0, so the result is 1; an error also yields 1.
     */
    public int getNextFreeStopNumber(Transaction trans, RouteStop routestop) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int max = 0;
        try{
            String sqlStatement =  "select max(stopnumber) from routestop rs where rs.route_id = ? and rs.customer_id = ? ";
                                   
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routestop.getRoute().getID());
            stmt.setLong(2, routestop.getCustomer().getID());  
            
            for(rs=stmt.executeQuery(); rs.next();){
                max = rs.getInt(1);
            }
            max++;
        }
        catch(Exception ex){
            max = 1;
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
            // always returns a stop number, also when the error handler throws
            return max;
        }
    }

    
    @Override
     public RouteStop getRouteStopForCustRouteDelPoint(Transaction trans, long customerID, long routeID, long delpID) throws ServerArchipelException{
         return getRouteStopForCustRouteDelPoint( trans,  customerID,  routeID,  delpID, false); 
     }

    /**
     * Returns the first stop of the customer on the route for the delivery point or without one;
     * with active, only stops active today, compared untruncated. There is no ORDER BY, so which
     * stop comes first is left to the database. Returns null when none match.
     */
    @Override
    public RouteStop getRouteStopForCustRouteDelPoint(Transaction trans,long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try{
                String sqlStatement = "SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER "
                        + " FROM ROUTESTOP RS "
                        + " WHERE RS.ROUTE_ID = ? AND "
                        + " RS.CUSTOMER_ID = ? AND "
                        + " (RS.DELIVERYPOINT_ID = ? OR nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
                if (active){
                     sqlStatement = sqlStatement + " AND RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? ";
                }
                                   
                stmt = con.prepareStatement(sqlStatement);

                int idx = 1;
                stmt.setLong(idx++, routeID);
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, delpID);
                if(active){
                    stmt.setDate(idx++, currentDate);
                    stmt.setDate(idx++, currentDate);
                }
                RouteStop routeStop;
                for(rs=stmt.executeQuery(); rs.next();){                    
                    routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    return routeStop;
                }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return null;
    }

    
    /**
     * Splits a route stop at rat's active date. The old row ends on that date. A new row with
     * rat's stop number starts there and ends on the customer's inactive date. Stops in status 0
     * driving on or after that date move to the new row. The packing notes and invoice headers of
     * rat's own stop take the new stop number while that stop is still in status 0.
     */
    @Override
    public void createNewPermanentRouteStop(Transaction trans, RouteAssistantTransaction rat) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        RouteStop routeStop = new RouteStop(rat.getStop().getRouteStop().getID());
    
        try{
                load(trans,routeStop);
                String sqlStatement = " update routestop set dateinactive = ?, systemuser_id = ?, timestamp = ? where routestop_id = ? ";
                                   
                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1,rat.getDateActive()); //the date active
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4, routeStop.getID());
                stmt.executeUpdate();                
                DbUtils.close(stmt); 
                stmt = null;
                
                //OLD ROUTESTOP ID inactivated
                long oldRouteStop_ID = routeStop.getID();
                routeStop.setStopNumber(rat.getNewStopNumber());
                routeStop.setActiveDate(rat.getDateActive());
                // If the customer's inactive date is null, create writes the max date instead.
                routeStop.setInactiveDate(routeStop.getCustomer().getDateInactive());                                    
                
                //create new routestop with new stopnumber, active date and inactive date
                long newRouteStop_ID = create(trans,routeStop);
                
                //NEW ROUTESTOP ID 
                routeStop.setID(newRouteStop_ID);

                //UPDATE STOPS Referencing routestop ID from date Active on the new routestop !!!
                sqlStatement = "update stop \n" +
"   set routestop_id = ?, stopnumber = ?,\n" +
" systemuser_id = ?, timestamp = ? \n" +
" where routestop_id = ? \n" +
" and status = ? \n" +
" and (select trunc(rc.drivingdate)\n" +
"           from routecontrol rc where rc.routecontrol_id = stop.routecontrol_id) >= trunc(?)"; // original rs + status = 0 - planned

                stmt = con.prepareStatement(sqlStatement);  
                stmt.setLong(1, newRouteStop_ID); // NEW 
                stmt.setInt(2, rat.getNewStopNumber()); // NEW
                stmt.setLong(3, trans.getSysUserID());
                stmt.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
                stmt.setLong(5,oldRouteStop_ID); // OLD
                stmt.setInt(6,0);
                stmt.setDate(7,rat.getDateActive());
                stmt.executeUpdate();
                DbUtils.close(stmt); 

                 //UPDATE packingnote  SET STOPNUMBER = STOP.STOPNUMBER 
                stmt  = con.prepareStatement("update packingnote pn set pn.stopnumber = ?, systemuser_id = ?, timestamp = ? " + " "
                                  + " where pn.stop_id = ? \n"
                                  + "  and (select st.status from stop st where st.stop_id = pn.stop_id) = ? ");
            
                 stmt.setInt(1,routeStop.getStopNumber()); // NEW STOPNUMBER
                 stmt.setLong(2, trans.getSysUserID());
                 stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                 stmt.setLong(4,rat.getStop().getID()); // THE STOP
                 stmt.setInt(5,0); // PLANNED STATE
                 stmt.executeUpdate(); 
                 DbUtils.close(stmt);
                 
                 stmt = null;
                  //UPDATE invoiceheader  SET STOPNUMBER = STOP.STOPNUMBER   
                 stmt = con.prepareStatement("update invoiceheader ih set ih.stopnumber = ?,  systemuser_id = ?, timestamp = ? " + " "
                                  + "where ih.stop_id = ? \n"
                                  + "  and (select st.status from stop st where st.stop_id = ih.stop_id) = ? ");
                  
                stmt.setInt(1,routeStop.getStopNumber()); // NEW STOPNUMBER
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4,rat.getStop().getID()); // THE STOP
                stmt.setInt(5,0); // PLANNED STATE
                stmt.executeUpdate(); 
                DbUtils.close(stmt);
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
    }

    
    /**
     * Returns stops on the given route controls whose route stop has stop type 1, with the route
     * control date and the customer number from CUSTOMER_LINK. With allreadyCancel, stops in
     * status 1 are excluded. Returns null for a null or empty list; otherwise returns a list,
     * which may be empty.
     */
    @Override
    public ArrayList getStopsSatusBring(Transaction trans, ArrayList routeList, boolean allreadyCancel) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if ((routeList == null) || (routeList.size() == 0))
             return null;
        ArrayList all = new ArrayList();
        try{
                // getParams builds one placeholder per route control; they are bound in list order
                // before the stop type.
                String sqlStatement = new StringBuilder()
                                        .append("select s.stop_id, rc.routecontrol_id, rc.drivingdate , c.customer_id, c.customernumber\n")
                                        .append("from STOP s, routestop rs, routecontrol rc , customer_link c \n")
                                        .append("where s.routecontrol_id in (").append(getParams(routeList.size())).append(") ")
                                        .append("and s.routestop_id is not null\n")
                                        .append("and rs.routestop_id = s.routestop_id\n")
                                        .append("and rs.stoptype = ?\n")
                                        .append("and rc.routecontrol_id = s.routecontrol_id ")
                                        .append("and c.customer_link_id = rs.customer_id ")
                                        .append(allreadyCancel ? "and s.status <> ? " : "")
                                        .toString();
            
                stmt = con.prepareStatement(sqlStatement);
                Iterator it = routeList.iterator();
                RouteControl rc;
                int i = 1;                
                while(it.hasNext()){
                    rc =(RouteControl)it.next();
                    stmt.setLong(i++, rc.getID());
                }
                stmt.setInt(i++, 1); // stop type
                if (allreadyCancel)
                    stmt.setInt(i++, 1); // excluded status
                int idx = 1;
                Stop stop;
                for(rs=stmt.executeQuery(); rs.next();){
                    idx = 1;
                    stop = new Stop(rs.getLong(idx++));
                    stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                    stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                    stop.setCustomer(new Customer(rs.getLong(idx++)));
                    stop.getCustomer().setNumber(rs.getLong(idx++));
                    all.add(stop);
                }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return all;
    }

    
    /**
     * Looks for the customer's route stop whose return route is the given stop's route, on some
     * other route. This holds only if the customer has no stop on the given route with a different
     * stop number. The stop found is completed with loadInfo. Returns null when none is found or
     * after a logged error.
     */
    @Override
    public RouteStop getRouteStopForReturnRoute(Transaction trans, RouteStop routeStop) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
                sqlStatement =  "select rs.routestop_id, rs.stopnumber, r.route_id, r.routenumber \n" +
                                "from routestop rs , route r \n" +
                                "where rs.returnroute_id = ?\n" +
                                "and rs.customer_id = ? \n" +
                                "and r.route_id = rs.route_id and not exists\n" +
                                "(select 1\n" +
                                "from routestop rst\n" +
                                "where rst.customer_id = ?\n" +
                                "and rst.route_id = ? \n" +
                                "and rst.stopnumber <> ?) \n" +
                                "and rs.route_id <> rs.returnroute_id";
              
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, routeStop.getRoute().getID()); // return route
                stmt.setLong(idx++, routeStop.getCustomer().getID()); 
                stmt.setLong(idx++, routeStop.getCustomer().getID());
                stmt.setLong(idx++, routeStop.getRoute().getID()); 
                stmt.setLong(idx++, routeStop.getStopNumber());
                rs = stmt.executeQuery();
               
                RouteStop rStop = null;
                idx = 1;
                if (rs.next()) {
                    rStop = new RouteStop(rs.getLong(idx++));
                    rStop.setStopNumber(rs.getInt(idx++));
                    rStop.setRoute(new Route(rs.getLong(idx++)));
                    rStop.getRoute().setRouteNumber(rs.getInt(idx++));  
                    this.loadInfo(trans, rStop);
                    return rStop;
                }   
                
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");            
        }
        finally{
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
       return null;        
    }

    
    /**
     * Delegates with the customer and day filters off (-1).
     */
    @Override
    public boolean checkIfExistsRouteStop(Transaction trans, int stopNumber, Date dateActive, long routeID) throws ServerArchipelException {
        return checkIfExistsRouteStop( trans,  stopNumber,  dateActive, routeID, -1L, -1);                 
    }

    
    /**
     * Each filter applies only when set: stop number, route id, customer id or day number above
     * -1, or a non-null date. The day filter also requires an active customer delivery scheme on
     * that day, linked to the stop through DELIVERYSCHEMESPERSTOP. The date filter accepts stops
     * active on the date or starting after it. Example: stop 5, route 77 and a date give true when
     * stop 5 on route 77 is current or future on that date.
     */
    @Override
    public boolean checkIfExistsRouteStop(Transaction trans, int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try{        
            String sqlStatement = "select rs.stopnumber\n" +
"  from routestop rs \n" + (dayno > -1 ? ",  route r, customerdeliveryscheme cds , deliveryschemesperstop dss" : " ") +
" where 1 = 1 " + (stopNumber > -1 ? (" and rs.stopnumber = ?  \n") : "") +
                    (routeID > -1 ? (" and  rs.route_id = ?   \n") : "") +
                    ((customerID > -1) ? (" and rs.customer_id = ?   \n ") : " ") +
                    (dayno > -1 ? (" and rs.route_id = r.route_id \n" +
"   and r.drivingday_id = ? and cds.customer_id = rs.customer_id \n" +
"   and cds.active = 'Y' \n" +
"   and cds.day_id = r.drivingday_id " +
"   and dss.routestop_id = rs.routestop_id " +
"   and dss.customer_id=rs.customer_id " +
"   and dss.deliveryscheme_id = cds.deliveryscheme_id " +
"   and dss.day_id = r.drivingday_id " ): " ") +
(dateActive != null ? " and  ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ?)) " : "") ;
           
                stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if(stopNumber > -1){
                stmt.setInt(idx++, stopNumber);
            }
            if(routeID > -1){
                stmt.setLong(idx++, routeID);
            }
            if(customerID > -1){
                stmt.setLong(idx++, customerID);
            }
            if(dayno > -1){
                stmt.setInt(idx++, dayno);
            }
            if(dateActive != null){
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }
            for (rs = stmt.executeQuery(); rs.next();) { 
                existsRS = true;break;
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return existsRS;
    }

    
    /**
     * Ends the route stop with today as its inactive date.
     */
    @Override
     public void inactivateRouteStop(Transaction trans, long routeStopID) throws ServerArchipelException {
         inactivateRouteStop(trans, routeStopID, null);
     }

	/**
	 * Updates the inactive date, user and timestamp of one row. Errors are only logged, and the
	 * number of rows updated is not checked.
	 */
	public void inactivateRouteStop(Transaction trans, long routeStopID, Date dateInactiveForRouteStop) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		String sqlStatement = null;
		Date currentDate = new Date(System.currentTimeMillis());
		
		try {	
			sqlStatement = "update routestop set dateinactive = ?, "
			+ "systemuser_id = ?, "
			+ "timestamp = ? where routestop_id = ? ";
			int idx=1;	
		
			stmt = con.prepareStatement(sqlStatement);
			
			//Use the given inactive date unless it is null or later than today; otherwise use the current date
			if (dateInactiveForRouteStop != null && ABSUtil.compareSQLDates(dateInactiveForRouteStop, currentDate) != 1){				
				stmt.setDate(idx++, dateInactiveForRouteStop);				
			} else 
			{
				//Set current date as inactive date				
				stmt.setDate(idx++, currentDate);				
			}

		
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, routeStopID);			
				
			stmt.executeUpdate();
			
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return;
		}finally {				
			DbUtils.close(stmt);
			DbUtils.close(rs);			
		}
	}

	/**
	 * Returns the route with the lowest route id (not route number) among the customer's stops
	 * active on endDate: active on or before, inactive after. Returns null when none match.
	 */
	@Override
	public Route getMinRouteForCustomer(Transaction trans, long customerID, Date endDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		try {			
			String sqlStatement = "select t.route_id, t.routenumber " 
				 +" from routestop r, route t "
				 +" where r.customer_id = ? " 
				 +" and r.route_id = t.route_id "
				 +" and r.dateactive <= ?"
				 +" and r.dateinactive > ?"

				 +" order by 1 asc";
							 	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			stmt.setDate(3, endDate);

			rs = stmt.executeQuery();
			if (!rs.next()){
				return null;
			}
			Route route = new Route(rs.getLong(1));
			route.setRouteNumber(rs.getInt(2));		
			return route;
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally {				
			DbUtils.close(rs, stmt);
		}
	}

	

	/**
	 * Returns all route stops on the route with this stop number, for any customer and dates. With
	 * a delivery point, only stops for it or without one are returned. Returns null after a
	 * handled error.
	 */
	public ArrayList getRouteStopForCustRouteDelPoint(Transaction trans, int stopNumber,  long routeID, long custID, DeliveryPoint deliveryPoint) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		Date currentDate = new Date(System.currentTimeMillis());
		ArrayList routeStops = new ArrayList();
		try {
			
			String sqlStatement = 
				  " SELECT RS.ROUTESTOP_ID, RS.ROUTE_ID, RS.STOPNUMBER, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.Dateactive, RS.Dateinactive " +
				  " FROM ROUTESTOP RS " +
				  " WHERE RS.ROUTE_ID = ? " +
				    " AND RS.STOPNUMBER = ? "+
					 (deliveryPoint != null ? " AND ((RS.DELIVERYPOINT_ID IS NULL) or (RS.DELIVERYPOINT_ID =  ?)) " : " "); 
				     
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, routeID);
			stmt.setInt(idx++, stopNumber);
			if(deliveryPoint != null) {
				stmt.setLong(idx++, deliveryPoint.getID());
			}
			
			rs =  stmt.executeQuery();
			RouteStop routeStop = null;
			while(rs.next()){
				
				idx = 1;
				long id = rs.getLong(idx++);
				routeStop = new RouteStop(id);

				routeStop.setRoute(new Route(rs.getLong(idx++)));
				routeStop.setStopNumber(rs.getInt(idx++));
				routeStop.setCustomer(new Customer(rs.getLong(idx++)));
				
				long dp_id = rs.getLong(idx++);
				if(rs.wasNull()){
					routeStop.setDeliveryPoint(null);
				}
				else{
					routeStop.setDeliveryPoint(new DeliveryPoint(dp_id));
				}
								
				routeStop.setActiveDate(rs.getDate(idx++));
				routeStop.setInactiveDate(rs.getDate(idx++));

				routeStops.add(routeStop);
			}
		} catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {				
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}

	
	/**
	 * Writes one route stop's travel and service minutes, stamped with the session user's id
	 * rather than the transaction's.
	 */
	public void updateTravelAndServiceMinutes(Transaction trans, long routeStopID, int travelMinutes, int serviceMinutes) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		
		try {	
			String sqlStatement = "UPDATE routestop SET travelminutes = ?, serviceminutes = ?  " +
			                  ", SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE routestop_id  = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, travelMinutes);
			stmt.setInt(index++, serviceMinutes);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, routeStopID);
			stmt.executeUpdate();
		} catch(Exception e ) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {				
			DbUtils.close(stmt);
		}
	}

	


	
	/**
	 * Lists the customer's delivery schemes per day, each with the linked route stops that are
	 * current or start later. Transaction caching is on for the listed classes during the call and
	 * is stopped in finally. Rows come ordered by scheme and day, and consecutive rows for the
	 * same pair merge into one entry. Example: rows (10, day 2, A), (10, day 2, B), (10, day 3, C)
	 * give (10, day 2) with A and B, and (10, day 3) with C.
	 */
	@Override
	public ArrayList getCustomerAndDeliverySchemesForDateField(Transaction trans, long parentID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		String sqlStatement = null;
		ArrayList al = null;
		RouteStop rstop = null;
		int stopType = -1;
		Date currentDate = new Date(System.currentTimeMillis());
		long prevDeliverySchemesID = -1;
		long prevDayID = -1;
		
		Class[] cache = {RouteStop.class, Route.class, Customer.class, Address.class, DeliveryPoint.class, DeliveryPointOpeningHour.class, DescriptionObject.class};

		try 
		{
			trans.startCaching(cache);
			sqlStatement = 
					 new StringBuilder().append("SELECT A.DELIVERYSCHEME_ID,B.CODE,")
					 					.append(PDPOSequence.getCFsDescriptionSubSelect("A.DELIVERYSCHEME_ID", "DELIVERYSCHEME"))
					 					.append(", ")
					 					.append(" B.FREQUENCY,B.OFFSETWEEK,A.DAY_ID,DAY.DAYNUMBER,")
					 					.append(" A.SYSTEMUSER_ID,A.TIMESTAMP, A.ACTIVE, RS_ALL.ROUTESTOP_ID, RS_ALL.STOPNUMBER, RS_ALL.Dateactive, RS_ALL.Dateinactive, RS_ALL.DELIVERYPOINT_ID, ")
					 					.append(" RS_ALL.customer_id, RS_ALL.day_id ")
					 					.append(" FROM CUSTOMERDELIVERYSCHEME ").append(" A") 
					 					.append(" left outer join ( ")
					 					.append(" SELECT ")
					 					.append(" RS.STOPNUMBER, RS.Dateactive, RS.Dateinactive, RS.DELIVERYPOINT_ID, RS.customer_id, RS.ROUTESTOP_ID \n")
					 					.append(" , CDS.DELIVERYSCHEME_ID, CDS.DAY_ID ")
					 					.append(" ")
					 					.append(" FROM ROUTESTOP              RS,\n")
					 					.append("       DELIVERYSCHEMESPERSTOP DS,\n")
					 					.append("       ROUTE                  R,\n")
					 					.append("       CUSTOMERDELIVERYSCHEME CDS\n")
					 					.append(" WHERE ")
					 					.append(" DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n")
					 					.append("   AND R.ROUTE_ID = RS.ROUTE_ID\n")
					 					.append("   AND R.DRIVINGDAY_ID = CDS.DAY_ID\n")
					 					.append("   AND CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n")
					 					.append("   AND CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n")
					 					.append(" AND (( TRUNC(RS.DATEACTIVE) <= ? AND ? <= TRUNC(RS.DATEINACTIVE) ) OR TRUNC(RS.DATEACTIVE)> ?)\n")
					 					.append(" ) RS_ALL ")
					 					.append(" on RS_ALL.DELIVERYSCHEME_ID = A.deliveryscheme_id\n")
					 					.append("  and RS_ALL.customer_id = A.customer_id\n")
					 					.append("  and RS_ALL.day_id = A.day_id ")
					 					.append("")
					 					.append(",DELIVERYSCHEME B, DAY WHERE ")
					 					.append(" A.DAY_ID = DAY.DAY_ID AND A.CUSTOMER_ID = ? ")
					 					.append(" AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID  order by A.DELIVERYSCHEME_ID, A.DAY_ID ")
					 					.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The language id comes first, for the description subselect, then the current date
			// three times for the active-or-future test, then the customer.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setLong(idx++, parentID);
			rs = stmt.executeQuery();
			al = new ArrayList();
			while(rs.next()){
				idx = 1;
				long id = rs.getLong(idx++);
				CustomerDeliveryScheme customerdeliveryscheme = new CustomerDeliveryScheme(id);
				customerdeliveryscheme.setCode(rs.getString(idx++));
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)); 
				ArrayList descr = new ArrayList();
				descr.add(dob);
				customerdeliveryscheme.setAllDescriptions(descr);
				customerdeliveryscheme.setFrequency(rs.getInt(idx++));
				customerdeliveryscheme.setOffsetWeek(rs.getInt(idx++));
				customerdeliveryscheme.setCustomerID(parentID);
				customerdeliveryscheme.setDay(new Day(rs.getLong(idx++)));
				customerdeliveryscheme.getDay().setDayNumber((byte)rs.getInt(idx++));
				customerdeliveryscheme.setSystemUserID(rs.getLong(idx++));
				customerdeliveryscheme.setTimestamp(rs.getTimestamp(idx++));
				customerdeliveryscheme.setActive(rs.getString(idx++).equals("Y")?true:false);
				
				// With no linked route stop, the outer join gives NULLs, read as a RouteStop with
				// id 0 and stop number 0.
				rstop = new RouteStop(rs.getLong(idx++));
				rstop.setStopNumber(rs.getInt(idx++));
				rstop.setActiveDate(rs.getDate(idx++));
				rstop.setInactiveDate(rs.getDate(idx++));
				
				long deliveryPoint = rs.getLong(idx++);
				if(rs.wasNull()){
					rstop.setDeliveryPoint(null);
				} else {
					rstop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
				}
				// The same current-or-future test as in the SQL decides whether the new entry's
				// day starts its route stop list; addRoute is called either way.
				if ((ABSUtil.compareSQLDates(rstop.getActiveDate(), currentDate) <= 0 && ABSUtil.compareSQLDates(currentDate, rstop.getInactiveDate()) <= 0) 
						|| (ABSUtil.compareSQLDates(currentDate,rstop.getActiveDate()) < 0 )
				) {
					customerdeliveryscheme.getDay().setRouteStops(new ArrayList<RouteStop>());
					customerdeliveryscheme.getDay().getRouteStops().add(rstop);
					
				}
				customerdeliveryscheme.addRoute(rstop);
				// A row for the same scheme and day as the previous row adds its route stop to the
				// last list entry instead of making a new one.
				if(prevDeliverySchemesID == customerdeliveryscheme.getID() && prevDayID == customerdeliveryscheme.getDay().getID()){
					if(al.size() > 0){
					
					CustomerDeliveryScheme prevCustomerdeliveryscheme = (CustomerDeliveryScheme)al.get(al.size()-1);
					ArrayList routeStops = prevCustomerdeliveryscheme.getDay().getRouteStops();
					if(routeStops == null){
						routeStops = new ArrayList();
					}
					routeStops.add(rstop);
					prevCustomerdeliveryscheme.getDay().setRouteStops(routeStops);
					prevCustomerdeliveryscheme.addRoute(rstop);
					}
				}
				else{
					al.add(customerdeliveryscheme);
				}

				prevDeliverySchemesID = customerdeliveryscheme.getID();
				prevDayID = customerdeliveryscheme.getDay().getID();
			}
 
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}  finally 
		{ 
				try{
					trans.stopCaching(cache);
					DbUtils.close(rs, stmt);
				}catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
		}
		return al;
	}

	
	/**
	 * Moves route stops that have not yet ended from one contact person to the replacement.
	 */
	@Override
	public void updateRouteStopForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		String sqlStatement = null;
		
		try {	
			
			sqlStatement = "update routestop r\n" +
							"   set r.contactperson_id = ?\n" +
							" where r.contactperson_id = ?\n" +
							"   and r.dateinactive > trunc(sysdate)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();	
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	

	/**
	 * Calls PACK_ROUTETRANSACTION.ONLINEROUTECHANGE with 18 parameters and returns its two out
	 * values, keyed by parameter position. The plant code comes from the session's business unit,
	 * and the user id is the last parameter. SQLException is not handled here and reaches the
	 * caller; the statement is closed in finally.
	 */
	@Override
	public Map<Integer, Object> callOnlineRouteChange(
															Transaction trans,
															Date startDate,	 
															Date oldStartDate,
															long customerNumber,
															String deliveryPointCode,
															int drivingDay,
															long routeNumber,
															String depotCode,
															int stopNumber,
															String delScheme,
															int newDrivingDay,
															long newRouteNumber,
															int newStopNumber,
															String newDelScheme
															
															)
	throws java.sql.SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		
		conn = trans.getConnection();
		
			try {
			stmt = conn.prepareCall(
					"{call PACK_ROUTETRANSACTION.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			
			int idx = 1;
			stmt.setDate(idx++, startDate); 
			stmt.setDate(idx++, oldStartDate);
			stmt.setLong(idx++, customerNumber);
			stmt.setString(idx++, deliveryPointCode);
			stmt.setString(idx++, getSession().getCurrentBusinessUnit().getPlant().getCode());
			stmt.setInt(idx++, drivingDay);
			stmt.setLong(idx++, routeNumber);
			stmt.setString(idx++, depotCode);
			stmt.setInt(idx++, stopNumber);
			stmt.setString(idx++, delScheme);
			stmt.setInt(idx++, newDrivingDay);
			stmt.setLong(idx++, newRouteNumber);
			stmt.setInt(idx++, newStopNumber);
			stmt.setString(idx++, newDelScheme);
			stmt.setString(idx++, "");
			stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
			stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
			
			// Out parameters: 16 = return message, 17 = return status
			map.put(16, stmt.getString(16));
			map.put(17, stmt.getInt(17));
			
		} finally {
			
			DbUtils.close(stmt);
			
		}
			return map;
	}

	
	/**
	 * Returns all route stops of the route, of any dates, with the fields a route control needs.
	 * Delivery point and contact person are set only for ids above 0, and the customer carries its
	 * active flag and inactive date. Returns null after a handled error.
	 */
	@Override
	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(Transaction trans, long routeID) throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<RouteStop> routeStops = new ArrayList<RouteStop>();

		try
		{
			String sqlStatement = "SELECT rs.routestop_id,\n" + 
					"       rs.customer_id,\n" + 
					"       rs.dateactive,\n" + 
					"       rs.dateinactive,\n" + 
					"       rs.stoptype,\n" + 
					"       rs.stopnumber,\n" + 
					"       rs.chargedeliveryfee,\n" + 
					"       rs.instructionsstartdate,\n" + 
					"       rs.instructionsenddate,\n" + 
					"       rs.routelistinstructions,\n" + 
					"       rs.deliverypoint_id,\n" + 
					"       rs.contactperson_id,\n" + 
					"       c.active,\n" + 
					"       c.dateinactive\n" + 
					"  FROM routestop rs\n" + 
					"  JOIN customer c\n" + 
					"    on c.customer_id = rs.customer_id\n" + 
					" WHERE rs.route_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeID);
			rs = stmt.executeQuery();
			RouteStop routeStop = null;
			while (rs.next())
			{
				idx = 1;
				long id = rs.getLong(idx++);
				routeStop = new RouteStop(id);
				routeStop.setRoute(new Route(routeID));
				Customer cust = new Customer(rs.getLong(idx++));
				routeStop.setActiveDate(rs.getDate(idx++));
				routeStop.setInactiveDate(rs.getDate(idx++));
				routeStop.setStopType(rs.getInt(idx++));
				routeStop.setStopNumber(rs.getInt(idx++));
				routeStop.setDeliveryFee(rs.getInt(idx++));
				
				routeStop.setInstructionsStartDate(rs.getDate(idx++));
				routeStop.setInstructionsEndDate(rs.getDate(idx++));
				routeStop.setRoutListInstructions(rs.getString(idx++));
				id = rs.getLong(idx++);
				if(id>0)
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
				id = rs.getLong(idx++);
				if(id>0)
					routeStop.setContactPerson(new ContactPerson(id));
				cust.setActive("Y".equals(rs.getString(idx++)));
				cust.setDateInactive(rs.getDate(idx++));
				routeStop.setCustomer(cust);
				routeStops.add(routeStop);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}
}
