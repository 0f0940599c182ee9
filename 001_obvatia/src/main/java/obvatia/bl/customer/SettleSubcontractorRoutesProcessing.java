/*
 * Selects the route controls to settle with one SQL query on the process's transaction, then hands
 * them to SettleWebCatalogRoutesProcessing.settle. That method runs the settlement and writes its
 * messages to the scheduled process log. The log is opened first and always ended in the outer
 * finally block, even when the settlement throws.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled settlement of the subcontractor routes (process 137): the route controls of the
 * plant that are open for settlement, whose driving date has come and whose stops all belong to
 * subcontractor customers are settled as the complete settlement of the billing does it.
 */
public class SettleSubcontractorRoutesProcessing extends MethodObject {

	/**
	 * A route qualifies only if it has at least one stop and none of its stops has a customer
	 * whose SUBCONTRACTOR flag differs from the bound value. nvl turns a null flag into 0, so a
	 * customer without the flag disqualifies the route. Results come oldest driving date first,
	 * with ties ordered by id.
	 */
	private static final String SQL_SUBCONTRACTOR_ROUTES = "select RC.ROUTECONTROL_ID from ROUTECONTROL RC "
			+ "where RC.PLANT_ID = ? and RC.SETTLEMENTSTATUS = ? and RC.DRIVINGDATE <= ? "
			+ "and exists (select 1 from STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
			+ "and not exists (select 1 from STOP S, CUSTOMER C where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
			+ "and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID and nvl(C.SUBCONTRACTOR, 0) <> ?) "
			+ "order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID";

	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	public SettleSubcontractorRoutesProcessing(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public void runProcess() throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		try {
			ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = trans.getConnection().prepareStatement(SQL_SUBCONTRACTOR_ROUTES);
				stmt.setLong(1, plantProcess.getPlant().getID());
				// settlement status 1: open for settlement
				stmt.setInt(2, 1);
				// Today's date from the server clock, so routes with a driving date up to now
				// qualify.
				stmt.setDate(3, new Date(System.currentTimeMillis()));
				// The value the SUBCONTRACTOR flag must have for the customer of every stop.
				stmt.setInt(4, 1);
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Only the id is set on each RouteControl; nothing more is loaded before
					// settlement.
					routeControls.add(new RouteControl(rs.getLong(1)));
				}
			} catch (Exception e) {
				// The failure goes to the handler instead of straight out. If the handler returns,
				// settle runs with whatever ids were read before the failure, possibly none.
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			SettleWebCatalogRoutesProcessing.settle(log, routeControls, session);
		} finally {
			log.end();
		}
	}
}
