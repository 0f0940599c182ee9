/*
 * Gathers the web catalog route controls to settle through the route control data access object,
 * keeps only those of the process's plant and settles them through the static settle method.
 * SettleSubcontractorRoutesProcessing calls the same method. settle runs the complete settlement
 * of SettlementAndSoilCountProcessing with a progress listener whose output is captured in memory
 * and copied into the log afterwards. The log is opened before anything else and always ended in a
 * finally block, also on the early return.
 */
package obvatia.bl.customer;

import java.io.StringWriter;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

/**
 * The scheduled settlement of the web catalog routes (process 85): the route controls of the
 * plant's web catalog route (the route number of the plant setting WEBCATALOGROUTENUMBER) that are
 * open for settlement and whose driving date has come are settled as the complete settlement of
 * the billing does it. The messages of the settlement go to the process log.
 */
public class SettleWebCatalogRoutesProcessing extends MethodObject {

	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	/**
	 * The data access object used both for the id query and for loading each route control's
	 * details.
	 */
	private transient IPDRouteControl pdRouteControl;

	public SettleWebCatalogRoutesProcessing(Session session, Transaction trans, PlantProcess plantProcess) {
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
			int routeNumber = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "WEBCATALOGROUTENUMBER");
			// A missing or non-positive setting stops the run before any query, with a message in
			// the log.
			if (routeNumber <= 0) {
				log.addMessageLinePlusNewLine("System setting WEBCATALOGROUTENUMBER is not set; no routes settled", 3);
				return;
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routenr", 1, Long.valueOf(routeNumber), 9);
			// settlement status 1: open for settlement
			sc.addCondition("settlementstatus", 1, Integer.valueOf(1), 9);
			sc.addCondition("drivingDate", 5, new Date(System.currentTimeMillis()), 9);
			// The ids matching the three conditions; they must be Long objects, as the cast below
			// needs.
			ArrayList ids = pdRouteControl.getCollectionForSettleWebCatalogRoutes(trans, sc);
			ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
			// A null result counts as no ids, which leads to the no route controls message in
			// settle.
			for (int i = 0; ids != null && i < ids.size(); i++) {
				RouteControl routeControl = new RouteControl(((Long) ids.get(i)).longValue());
				// Details are loaded for each id so that the plant check below can be made, which
				// means one load per route control.
				pdRouteControl.loadInfo(trans, routeControl);
				// the route number is per plant: only the route controls of the process's plant
				if (routeControl.getPlant() != null && routeControl.getPlant().getID() == plantProcess.getPlant().getID())
					routeControls.add(routeControl);
			}
			settle(log, routeControls, session);
		} finally {
			log.end();
		}
	}

	/**
	 * Settles the route controls (also for SettleSubcontractorRoutesProcessing); the messages of
	 * the settlement are written to the log.
	 */
	static void settle(ScheduledProcessLogFile log, ArrayList<RouteControl> routeControls, Session session) throws ServerArchipelException {
		// An empty list is logged and returns without starting the progress listener or the
		// settlement.
		if (routeControls.isEmpty()) {
			log.addMessageLinePlusNewLine("No route controls to settle");
			return;
		}
		log.addMessageLinePlusNewLine(routeControls.size() + " route controls to settle");
		StringWriter messages = new StringWriter();
		// The listener writes into the in-memory StringWriter, so no settlement message reaches
		// the log until the finally block copies them.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(null,
				"SETTLEMENT", "CompleteSettlement", session, true);
		proxyPL.setFileWriter(messages);
		try {
			proxyPL.startProcess();
			// The boolean passed says whether the plant of the session's current business unit has
			// the BLUEMARTINI module.
			new SettlementAndSoilCountProcessing(session).completeSettlement(proxyPL, routeControls,
					AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BLUEMARTINI"));
		} finally {
			// endProcess and the copy of the messages run even when the settlement throws, so
			// partial messages still reach the log. The exception then propagates to runProcess,
			// whose own finally block ends the log.
			proxyPL.endProcess(session);
			log.addMessageLinePlusNewLine(messages.toString());
		}
	}
}
