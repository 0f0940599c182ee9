package obvatia.dal.billing;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

	@Override
	public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(final Transaction trans, final long routeControlID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT count(*)\n" +
					"  FROM stop s\n" +
					" WHERE s.routecontrol_id = ?\n" +
					"   AND s.emailstatuscntusagerpt = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, 1L);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}

			// The count row is always present, so the check above only guards an unexpected empty
			// result.
			return rs.getInt(1) > 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only after an exception was handled without being rethrown, reporting no such
		// stops.
		return false;
	}

	@Override
	public void createStopForCustomer(final CallbackObject pl, final Transaction trans, final long customerID, final Date serviceStartDate, final long number) throws ServerArchipelException {
		createStopForCustomer(pl, trans, customerID, serviceStartDate, number, false, true);
	}

	@Override
	public void createStopForCustomer(final CallbackObject pl, final Transaction trans, final long customerID, final Date serviceStartDate, final long number, final boolean forExistingCustomer, final boolean forNewCustomer) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ScheduledProcessLogFile logProcessing = null;
		long absLogProcessJobID = -1;

		final ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		final ABSResourceBundle resCustomer = ABSResourceBundle.getBundle("Customer_Res");
		final ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");
		final DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		// A route stop counts only if its active range covers the driving date, with dateactive
		// inclusive and dateinactive exclusive; the instructions are copied only when the driving
		// date lies inside the instructions window, else null.
		sqlStatement = "select rc.packingstatus, rc.invoicesgenerated,       rc.routecontrol_id,       rs.routestop_id,       rs.deliverypoint_id,        rs.stopnumber,       case         when rc.drivingdate >= rs.instructionsstartdate and              rc.drivingdate <= rs.instructionsenddate then          rs.routelistinstructions         else          null       end case,       rs.chargedeliveryfee,       rs.containerno,       r.routenumber,       rc.drivingdate  from routestop rs, routecontrol rc, route r where rc.route_id = rs.route_id   and r.route_id = rc.route_id   and (rs.dateactive <= rc.drivingdate and rc.drivingdate < rs.dateinactive)   and rs.customer_id = ?   and rc.drivingdate >= ?";

		if (forExistingCustomer) {
			// For an existing customer, route controls that already hold a stop for this route
			// stop are left out, so a second run adds no duplicate stops.
			sqlStatement += " and not exists (select s2.stop_id from stop s2 where s2.routestop_id = rs.routestop_id and s2.routecontrol_id = rc.routecontrol_id)";
		}

		try {
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, customerID);
			stmt.setDate(2, serviceStartDate);
			rs = stmt.executeQuery();

			String msg = null;

			Stop stop = null;
			// Counting the rows needs a scrollable result set, which is why the statement is
			// prepared TYPE_SCROLL_INSENSITIVE; rewinding with beforeFirst lets the loop below
			// start from the first row.
			if (proxyPL != null) {
				// count the rows for the progress bar, then rewind
				rs.last();
				final int unitsBar = rs.getRow();
				if (unitsBar > 0) {
					proxyPL.setNoOfUnitsBar(unitsBar);
				}
				rs.beforeFirst();

				final int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
				// A log job row is made only for a destination of 0 or above other than 1;
				// otherwise absLogProcessJobID stays -1 and the finally block skips the
				// end-timestamp update.
				if (settingLogDestination > -1 && settingLogDestination != 1) {
					final long workstation_id = getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
					final long systemUser_ID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
					final AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("Customer", getSession().getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
					if (absLogProcessJob != null) {
						absLogProcessJobID = absLogProcessJob.getID();
					}
				}
				final String name = "AddCustomerToExistingRoutes";
				// One log file is opened per call only when a progress listener is given; with no
				// listener logProcessing stays null, and addToLog is only reached under the same
				// listener check.
				logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
				if (forNewCustomer) {
					msg = resCustomer.getString("msgAddCustomer") + " " + number;
				} else {
					msg = resCustomer.getString("msgAddRoutesToCustomer") + " " + number;
				}
				addToLog(proxyPL, logProcessing, msg, 1);
			}

			while (rs.next()) {
				int index = 1;
				final int packingStatus = rs.getInt(index++);
				final int invoicesgenerated = rs.getInt(index++);
				final long routeControlID = rs.getLong(index++);
				final long routeStopID = rs.getLong(index++);
				long deliveryPointId = rs.getLong(index++);
				if (rs.wasNull()) {
					deliveryPointId = -1;
				}
				final int stopNumber = rs.getInt(index++);
				final String routeListInstructions = rs.getString(index++);
				final int deliveryFee = rs.getInt(index++);
				final String containerNr = rs.getString(index++);
				final int routeNumber = rs.getInt(index++);
				final Date drivingDate = rs.getDate(index++);

				boolean isCustomerVisited = false;
				// A failed visit check leaves isCustomerVisited false, so that row is skipped
				// without a stop; only the missing-delivery-scheme message is turned into a log
				// line, other failures pass silently.
				try {
					isCustomerVisited = deliverySchemeProcedures.isCustomerVisited(trans, drivingDate, customerID, true);
				} catch (final ServerArchipelException e) {
					final String noDeliverySchemeForCustomerMessage = resDeliveryScheme.getString("msgNoDeliverySchemeForDate");
					final String exceptionMessage = e.getMessage();
					// The exception is recognised by comparing its text with the resource string,
					// so both must come from the same bundle entry.
					if (noDeliverySchemeForCustomerMessage != null && noDeliverySchemeForCustomerMessage.equals(exceptionMessage)) {
						final String pattern = resCustomer.getString("msgNoDeliverySchemeForRouteNumberOnDrivingDate");
						final MessageFormat messageForm = new MessageFormat("");
						messageForm.applyPattern(pattern);
						final String message = messageForm.format(new String[]{String.valueOf(routeNumber), String.valueOf(drivingDate)});
						if (proxyPL != null) {
							addToLog(proxyPL, logProcessing, message, 1);
						}
					}
				}

				if (isCustomerVisited) {
					// A stop is created only when packing status and invoices-generated are both
					// 1; any other value is logged as a route control still in progress.
					if (packingStatus == 1 && invoicesgenerated == 1) {
						stop = new Stop();
						stop.setRouteControl(new RouteControl(routeControlID));
						stop.setRouteStop(new RouteStop(routeStopID));
						// A null delivery point was read as -1 above, so only a positive ID is
						// linked.
						if (deliveryPointId > 0) {
							stop.setDeliveryPoint(new DeliveryPoint(deliveryPointId));
						}
						stop.setCustomer(new Customer(customerID));

						stop.setStopNumber(stopNumber);
						stop.setTravelMinutes(0);
						stop.setVisitMinutes(0);
						stop.setRouteListInstructions(routeListInstructions);
						stop.setSystemUserID(trans.getSysUserID());
						stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stop.setMoveToStop(null);
						stop.setStatus(0);
						stop.setDeliveryFee(deliveryFee);
						stop.setReasonCode(null);
						stop.setContainerNumber(containerNr);
						stop.setSoilCountStartDate(null);
						stop.setInscanStartDate(null);
						create(trans, stop);
						if (proxyPL != null) {
							msg = resCustomer.getString("msgCustomerAddedToRoute") + " " + routeNumber + " " + resCustomer.getString("msgStop") + " " + stop.getStopNumber() + " " + resCustomer.getString("msgDate") + " " + drivingDate;
							addToLog(proxyPL, logProcessing, msg, 1);
						}
					} else {
						if (proxyPL != null) {
							msg = resCustomer.getString("msgRoutecontrol") + " " + routeNumber + " " + resCustomer.getString("msgDate") + " " + drivingDate + " " + resCustomer.getString("msgRoutecontrolInProgress");
							addToLog(proxyPL, logProcessing, msg, 1);
						}
					}
				}
				// The bar advances for every row, including skipped ones, so it reaches the count
				// taken before the loop.
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (IOException | ServerArchipelException | SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Closing and ending the listener share one try so a failure there is handled and does
			// not stop the log file and job from being ended below.
			try {
				DbUtils.close(rs, stmt);

				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (final Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
			if (logProcessing != null) {
				logProcessing.end();
			}
			if (absLogProcessJobID > -1) {
				try {
					AppServer.getInstance().updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
				} catch (final Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "AddCustomerToExistingRoutes");
				}
			}
		}
	}

	/**
	 * A failed log write is only logged, so logging problems never abort adding stops; an
	 * IOException still propagates.
	 */
	private void addToLog(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile fw, final String message, final int priority) throws IOException {
		try {
			if (proxyPL != null) {
				proxyPL.setMessage(message);
			}
			fw.addMessageLine(message, priority, true);
		} catch (final ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	@Override
	public void removeStops(final Transaction trans, final ArrayList stopList) throws ServerArchipelException {
		// An empty list would build "in ()", which is not valid SQL, so it returns before touching
		// the database.
		if (stopList == null || stopList.size() == 0) {
			return;
		}

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;


		try {
			// One placeholder per stop, bound in list order starting at 1; every element must be a
			// Stop.
			sqlStatement = "delete from STOP where stop_id in (" + getParams(stopList.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);

			for (int i = 0; i < stopList.size(); i++) {
				stmt.setLong(i + 1, ((Stop) stopList.get(i)).getID());
			}

			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	@Override
	public void updateStopsStatus(final Transaction trans, final ArrayList stopList, final int status) throws ServerArchipelException {
		// Returns before building the statement, since an empty list would give an empty IN list.
		if (stopList == null || stopList.size() == 0) {
			return;
		}

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;


		try {
			// The three fixed parameters take positions 1 to 3, so stop IDs are bound from
			// position 4: with two stops they go to 4 and 5.
			sqlStatement = "update stop set status = ?, systemuser_id = ?, timestamp = ? where stop_id in (" + getParams(stopList.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, status);
			// Throws if the session has no user profile, unlike createStopForCustomer, which falls
			// back to -1.
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < stopList.size(); i++) {
				stmt.setLong(i + 4, ((Stop) stopList.get(i)).getID());
			}

			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	@Override
	public Stop getStopForContainerShippingScan(Transaction trans, long customerID, long deliveryPointID, Date drivingDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, ROUTECONTROL.ROUTE_ID\n" +
							"  from STOP, ROUTECONTROL\n" +
							" where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\n" +
							"   and ROUTECONTROL.DRIVINGDATE = ?\n" +
							"   and STOP.CUSTOMER_LINK_ID = ? and\n" +
							"    ( nvl(stop.deliverypoint_id ,0)=0 or\n" +
							"      stop.deliverypoint_id  = ? )\n" +
							" and STOP.STATUS <> 1\n" +
							"  and STOP.STATUS <> 2";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, drivingDate);
			stmt.setLong(2, customerID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			// Only the first matching row is used and the query has no order, so with several
			// matches the choice is left to the database.
			if (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));
				stop.setRouteControl(new RouteControl(rs.getLong(2)));
				stop.setStopNumber(rs.getInt(3));
				stop.getRouteControl().setRoute(new Route(rs.getLong(4)));
				return stop;
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public Stop getStopForCustomerForRoute(Transaction trans, long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
		return getStopForCustomerForRoute(trans, customerID, routeID, drivingDate, -1L);
	}

	@Override
	public Stop getStopForCustomerForRoute(Transaction trans, long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop stop = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select S.Stop_Id,RC.ROUTECONTROL_ID, S.Stopnumber, S.services             from STOP S,             routeControl RC,             Route R            where S.Customer_Link_Id = ?            and R.route_id=RC.route_ID              and R.ROUTE_ID = ?              and S.ROUTECONTROL_ID = RC.Routecontrol_ID              and rc.drivingdate = ?              and S.STATUS <> 1             and S.STATUS <> 2";

			// The delivery point filter and its fourth parameter are added together; a value of 0
			// or less leaves stops for any delivery point.
			if (deliveryPointID > 0) {
				sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?)) ";
			}

			// Ordering by stop number makes the lowest-numbered matching stop the one returned.
			sqlStatement += " order by S.STOPNUMBER asc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeID);
			stmt.setDate(3, drivingDate);

			if (deliveryPointID > 0) {
				stmt.setLong(4, deliveryPointID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				stop = new Stop(rs.getLong(1));
				stop.setRouteControl(new RouteControl(rs.getLong(2)));
				stop.setStopNumber(rs.getInt(3));
				stop.setServices(rs.getInt(4));
			}
			// Returns null when no row matches.
			return stop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(Transaction trans, long routeID, Date deldate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// The left outer join keeps stops with no delivery point; only customers with a
			// consignment note level above 0 that are active in, or default to, the current
			// business unit are included.
			sqlStatement = "select s.stopnumber,\n" +
					"       c.customer_id,\n" +
					"       c.customernumber,\n" +
					"       c.name,\n" +
					"       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n" +
					"       c.consignmentnotetoemail, dp.deliverypoint_id\n" +
					"  from routecontrol rc, stop s\n" +
					"  left outer join deliverypoint dp\n" +
					"    on s.deliverypoint_id = dp.deliverypoint_id , customer c \n" +
					" where rc.route_id = ?\n" +
					"   and rc.drivingdate = ?\n" +
					"   and rc.routecontrol_id = s.routecontrol_id\n" +
					"   and s.status <> ?\n" +
					"   and s.status <> ?\n" +
					"   and s.customer_link_id = c.customer_id\n" +
					"   and c.consignmentnotelevel > ?\n" +
					"   and (exists (select 1\n" +
					"                  from customeractivities ca\n" +
					"                 where ca.customer_id = c.customer_id\n" +
					"                   and ca.processbusinessunit_id = ?) or\n" +
					"        c.defaultbusinessunit_id = ?)\n" +
					" order by s.stopnumber\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeID);
			stmt.setDate(index++, deldate);
			// Parameters follow placeholder order: statuses 1 and 2 are excluded, 0 is the level
			// threshold, and the business unit ID is bound twice for the two business-unit checks.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();

			// The fetch size is only an initial capacity hint; the list grows as rows are added.
			ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
			Stop stop = null;
			Customer customer = null;
			RouteStop routeStop = null;
			while (rs.next()) {
				index = 1;
				stop = new Stop();
				stop.setStopNumber(rs.getInt(index++));
				customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setConsignmentNoteLevel(rs.getInt(index++));
				customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
				customer.getCommunicationMethod().setCode(rs.getString(index++));
				// Only the exact value "Y" counts as true; null or any other value gives false.
				customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
				stop.setCustomer(customer);
				long deliveryPointID = rs.getLong(index++);
				// A RouteStop with no ID is attached only when the row has a delivery point, so
				// callers can tell such stops by a non-null route stop.
				if (!rs.wasNull()) {
					routeStop = new RouteStop();
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					stop.setRouteStop(routeStop);
				}

				allStops.add(stop);
			}
			return allStops;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
