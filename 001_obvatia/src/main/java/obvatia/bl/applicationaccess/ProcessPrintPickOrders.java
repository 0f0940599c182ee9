/*
 * run collects the IDs from getWorkOrdersToPrint, loads each work order through pdWorkOrder, and
 * passes the whole list to PickListGenerator before anything is printed. It then prints a PickList
 * report for each work order through the report server and marks the order, committing after each
 * one. A failure therefore rolls back only that order's marking and leaves it for the next run.
 * The session comes from AppServer.getCurrentSession rather than from the caller, and the log file
 * gets one line per failure plus the final count.
 */
package obvatia.bl.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSUtil;

/**
 * The scheduled printing of the pick orders of a plant: the new work orders (status WO 10) whose
 * pick list is not printed yet get their pick lists, which are printed on the server's printer,
 * and are marked printed.
 */
public class ProcessPrintPickOrders extends MethodObject {

	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	/**
	 * Nothing in this class assigns these persistence delegates, so they must be set before run is
	 * called.
	 */
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDReportParam pdReportParam;

	public ProcessPrintPickOrders(Transaction trans, PlantProcess plantProcess) {
		super();
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public void run() throws ServerArchipelException {
		Session session = AppServer.getCurrentSession();
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		ArrayList workOrders = new ArrayList();
		for (Long id : getWorkOrdersToPrint()) {
			WorkOrder wo = new WorkOrder(id.longValue());
			// Work orders are loaded in the query's work order number order, and that order is
			// kept for printing.
			pdWorkOrder.load(trans, wo);
			workOrders.add(wo);
		}
		// With nothing to print, no pick lists are generated and the report server is never
		// contacted.
		if (workOrders.isEmpty()) {
			log.addMessageLinePlusNewLine("No pick orders to print");
			log.end();
			return;
		}
		// This runs once for the whole list, before any printing starts.
		new PickListGenerator(session).processWOForPickList(workOrders);
		PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
		PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
		int printed = 0;
		for (Object o : workOrders) {
			WorkOrder wo = (WorkOrder) o;
			try {
				ArrayList parameters = new ArrayList();
				// The report run's only parameter is the work order number, not its ID.
				parameters.add(new ReportParam(wo.getWorkOrderNumber()));
				long reportRunID = pdReportParam.createReportParams(trans, parameters);
				ReportEngineNew ren = new ReportEngineNew("PickList.rpt");
				ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
				PrintingEngineManager.getInstance().connectReportServer();
				PrintingEngineManager.getInstance().print(ren);
				// The order is marked only after the print call, so an order whose printing throws
				// stays unmarked and is selected again.
				pdWorkOrder.updateColumn(trans, "WORKORDER", "PICKLISTPRINTED", wo.getID(), Boolean.TRUE);
				trans.commit();
				printed++;
			} catch (Exception e) {
				// This undoes only the current order's uncommitted work; earlier orders were
				// already committed.
				trans.rollback();
				log.addMessageLinePlusNewLine("Pick order of work order " + wo.getWorkOrderNumber() + " not printed: " + e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		// printed counts the orders that reached the commit.
		log.addMessageLinePlusNewLine(printed + " pick orders printed");
		log.end();
	}

	private ArrayList<Long> getWorkOrdersToPrint() throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only work orders of status type WO with code '10' whose PICKLISTPRINTED is null or
			// 'N' are selected, ordered by work order number.
			stmt = trans.getConnection().prepareStatement("select wo.WORKORDER_ID from WORKORDER wo, BUSINESSUNIT bu, STATUS st "
					+ "where wo.BUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? and wo.STATUS_ID = st.STATUS_ID and st.STATUSTYPE = 'WO' "
					+ "and st.CODE = '10' and nvl(wo.PICKLISTPRINTED, 'N') = 'N' order by wo.WORKORDERNUMBER");
			stmt.setLong(1, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ids;
	}
}
