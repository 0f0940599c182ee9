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

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {
	
	private  DeliveryService deliveryService;
	private IPDCustomer pdCustomer;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDContactPerson pdContactPerson;
	private IPDRoute pdRoute;
	private IPDDay pdDay;
	private IPDAddress pdAddress;
	private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private IPDDeliveryScheme pdDeliveryScheme;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
    private IPDSortBatchDefinition pdSortBatchDefinition;
    private IPDStop pdStop;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private final String LOAD_ALL;
	private BillingService billingService;
	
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

		TABLE_FIELDS = " routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id " + 
		                " , soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes" + 
		                  " , specificsortbatchdefinition_id  , expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, MOVEDROUTESTOP_ID ";

		LOAD = "select "
			+ TABLE_FIELDS 
			+ "from ROUTESTOP where routestop_id = ? ";
		// Unlike LOAD, this query leaves out route_id, containerno and movedroutestop_id and
		// returns stops in stop number order.
		LOAD_ALL = 
				"select "
				+ "routestop_id, stopnumber, customer_id, contactperson_id, deliverypoint_id, soiltickets, " +
				   "routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype" + 
				   " , travelminutes, serviceminutes" + 
                   " , specificsortbatchdefinition_id  , expectedsortpercentage, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive "
				+ "from routestop "
				+ "where route_id = ? order by stopnumber ";
	
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		}
	
	@Override
	protected void store(PreparedStatement stmt, long parentID, RouteStop po
			, long sysUserID)
		throws SQLException {
		// The route is rebuilt from the parent id, so the stop always stores under the route being
		// saved, whatever route it held before.
		po.setRoute(new Route(parentID));
		try {
			// The base signature throws only SQLException; the connection is not needed by the
			// full store, so null is passed and any other exception is dropped.
			store(null, stmt, po, sysUserID);
		} catch (SQLException sqle) {
			throw sqle;
		} catch (Exception e) {
			// never must get here
		}
	}
	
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
		if (rs.getRoutListInstructions() != null) {
			stmt.setCharacterStream(8, new StringReader(rs.getRoutListInstructions())
					, rs.getRoutListInstructions().length());
		} else {
			stmt.setNull(8, Types.CLOB);
		}
		stmt.setLong(9, rs.getReturnRoute().getID());

		stmt.setLong(10, sysUserID);
		// The timestamp column records the time of this write, not a value carried on the stop.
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
		
		stmt.setLong(24, obj.getID());

		int rows = stmt.executeUpdate();
		// No row updated means the stop no longer exists; it is raised as the server's
		// no-data-found code so the handler reports it like a missing record.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}		
	}
	
	@Override
	public void storeAll(Transaction trans, long parentID, ArrayList<RouteStop> objectList
											, boolean onlyInfo)
		throws ServerArchipelException { 
		if (objectList == null || objectList.size() < 1) return;
		// Rows are handled in child order so the parking and later restore of clashing stop
		// numbers see a stable sequence.
		Collections.sort(objectList, new PDPOChild.ChildComparator());
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null, stmtStore = null
                        , stmtRemove = null
		                  , lock_on_customer = null;
		RouteStop rs = null;
		try {
			// A negative parent id skips the route lock; otherwise the route row is locked first
			// so concurrent saves of the same route's stops are serialised for this transaction.
			if (parentID > -1) {
		      lock_on_customer = con.prepareStatement(getLockOnRouteID());
		      lock_on_customer.setLong(1, parentID);
		      lock_on_customer.executeQuery();
       		}
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			stmtRemove = con.prepareStatement(REMOVE);
			
			// Stop numbers that clash on a unique index are first parked above the highest one in use
			ArrayList conflicts = new ArrayList();
			// The parking number starts at 900000, or just above the highest stop number in the
			// list if that is larger, so parked rows never reuse a number already in the batch.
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
							create(stmtCreate, parentID, rs, sysUserID);
						} catch (SQLException sqle) {
							// On a duplicate stop number the insert is retried under a parking
							// number, the object's own number is put back in memory, and the row
							// is queued for a second store that restores it.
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
						if (! getSession().isConversion()
								&& ! onlyInfo) {
					    	actionsAfterCreate(trans, rs);
						}
						
						break;
				case 'U' :
						 try {
						    if (! getSession().isConversion()
								   && ! onlyInfo) { 
								actionsBeforeStore(trans, rs);
							}	
					    	store(stmtStore, parentID, rs, sysUserID);
						 } catch (SQLException sqle) {
							// Same parking scheme as for inserts: the update is retried with a
							// free number and queued so the real number is written once all other
							// rows have moved.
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
							actionsAfterStore(trans, rs);
						}
						
						break;
				case 'D' :
					    // Deletes run their side actions even during conversion or info-only
					    // saves, unlike inserts and updates.
					    actionsBeforeRemove(trans, parentID, rs);
					    remove(stmtRemove, parentID, rs);
						break;
				}
			}

			// Put the parked stops back on their own stop numbers
			Iterator itConflicts = conflicts.iterator();
			while (itConflicts.hasNext()) {
				rs = (RouteStop)itConflicts.next();
				try {
		    		store(stmtStore, parentID, rs, sysUserID);
			    } catch (SQLException sqle) {
				    if ((sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX)
						    || (sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)) {
					    // A clash left at this point means two stops in the final state share a
					    // number, so it is reported with the offending stop instead of being
					    // parked again.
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
			// rs is the stop being processed when the failure happened, or null if it came before
			// the first row.
			ExceptionHandlerServer.handle(ex, getErrorMessage(rs)
       		, getSession());
		} finally {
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

	@Override
	public ArrayList loadAll(Transaction trans, long parentID) 
		throws ServerArchipelException {
		return loadAll(trans, parentID, false);
	}
	
}
