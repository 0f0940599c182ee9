package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainersPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"unchecked", "rawtypes", "nls"})
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDRoute pdRoute;
	private transient IPDStop pdStop;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDContainer pdContainer;
	private transient IPDDeliveryScan pdDeliveryScan;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDContainersPerStop pdContainersPerStop;

	public ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, long ldeliveryDate,
			long plantDepartmentID, WorkOrder workOrder) throws ServerArchipelException {

		// The delivery date arrives as a long and is converted to a java.sql.Date before use.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		ArrayList errors = null;

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			errors = deliveryService.generateDeliveryNotesFromWorkOrder(trans, progress, employeeID, deliveryDate,
					plantDepartmentID, workOrder);
			trans.commit();
			// The error list from the service is returned after a successful commit; on failure
			// the transaction is rolled back and errors keeps whatever value it had, null if the
			// service call threw.
			return errors;
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return errors;
	}

	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdDeliveryScan.getDeliveryScansForWorkOrder(trans,
					getSession().getCurrentBusinessUnit().getID(), workOrderID, true);
			// Only the existence of at least one scan matters; an empty or null list both count as
			// no scans.
			return al != null && al.size() >= 1;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryScan.existsDeliveryScanforProduct(trans, productID, sizeDefID, finMethID, pnID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			String companyShortName = AppServer.getInstance().getCompanyShortName();
			// A missing company short name is treated as empty, so the case-insensitive comparison
			// below simply yields false instead of throwing.
			if (companyShortName == null)
				companyShortName = "";
			// Only CustomerCode.BDE changes the wiper-box check; every other company uses the
			// default rule.
			boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
			return pdPackingNote.containsWiperBox(trans, packingNoteID, isBDE);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			String companyShortName = AppServer.getInstance().getCompanyShortName();
			if (companyShortName == null)
				companyShortName = "";
			// The same company check as in packingNoteContainsWiperBox chooses the query: BDE for
			// a match, BNL for every other company, including an empty name.
			boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
			if (isBDE)
				return pdPackingNote.getPackingNotesForWiperStickerBDE(trans, packingNoteIDs);
			else
				return pdPackingNote.getPackingNotesForWiperStickerBNL(trans, packingNoteIDs);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		Transaction trans = null;
		BusinessUnit bu = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bu = pdRoute.getBusinessUnitForRoute(trans, routeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return bu;
	}

	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getBusinessUnitIDForRouteControl(trans, routeID, customerID,
					ABSUtil.fromLongToDate(drivingDate));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		Transaction trans = null;
		BusinessUnit bu = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bu = pdRoute.getInvoiceBusinessUnitForRoute(trans, routeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return bu;
	}

	public void relinkOutStandingDelScans(RouteControl rc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The relinking runs inside one transaction and is committed only if every step
			// succeeds.
			new ScanProcedures(getSession(), trans).relinkOutStandingDelScans(trans, rc);
			trans.commit();
		} finally {
			if (trans != null)
				trans.rollback();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void relinkOutStandingDelScansForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			RouteControl rc;
			Iterator it = routeControls.iterator();
			// One ScanProcedures instance and one transaction serve all route controls, so the
			// whole list is committed as a single unit.
			ScanProcedures scan = new ScanProcedures(getSession(), trans);
			while (it.hasNext()) {
				rc = (RouteControl) it.next();
				scan.relinkOutStandingDelScans(trans, rc);
			}

			trans.commit();
		} finally {
			if (trans != null)
				trans.rollback();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber,
			int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException {
		Transaction trans = null;
		Date drivingDate = ABSUtil.fromLongToDate(lDrivingDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new ExternalRouteOptimizingProcedures(getSession(), trans).doExport(pl, drivingDate, minRouteNumber,
					maxRouteNumber, allRoutes);
			if (!testRun) {
				trans.commit();
			}
		} catch (Exception e) {
			// Failures are passed to the central exception handler instead of being rethrown
			// directly; no commit happens on that path.
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new ExternalRouteOptimizingProcedures(getSession(), trans).doImportRouteStopChanges(pl, testRun);
			// Same rule as the export: a test run leaves the imported route and stop changes
			// uncommitted. testRun is also passed into the import itself, so it can change
			// behaviour there as well.
			if (!testRun) {
				trans.commit();
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/*
	 * Collects the delivered amounts per week for every standard delivery line
	 * matching the given customer, department, product, size and distribution
	 * point, accumulated into one Hashtable.
	 */
	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode,
			long distribPointID, int year) throws ServerArchipelException {
		Transaction trans = null;
		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			ArrayList listSDL = pdStandardDeliveryLine.getStandardDeliveriesLines(trans, customerID, deptID, prodCode,
					sizeCode, distribPointID);

			Hashtable weekAmounts = new Hashtable();

			if (listSDL != null && listSDL.size() > 0) {

				StandardDeliveryLine sdl;

				for (Iterator itList = listSDL.iterator(); itList.hasNext();) {
					sdl = (StandardDeliveryLine) itList.next();

					// The same table is passed in and reassigned on every pass, so amounts from
					// every matching line are summed into one result instead of the last line
					// overwriting earlier ones.
					weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(trans, year, sdl, true,
							customerID, true, weekAmounts);
				}
			}

			return weekAmounts;

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getPackingNoteForContainerStickerLST(trans, packingNoteID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getPackingNotesForContainerStickerLST(trans, packingNoteIDs);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIContainerStickerLST(long packingNoteID, int noOfColli) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This overload prints from a single packing note and does not commit, so any database
			// changes made while printing are not kept.
			PrintASCIIContainerStickerLST pLst = new PrintASCIIContainerStickerLST(getSession());
			pLst.printStickers(trans, packingNoteID, noOfColli);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIContainerStickerLST(ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PrintASCIIContainerStickerLST pLst = new PrintASCIIContainerStickerLST(getSession());
			pLst.printStickers(trans, packingNoteIDs, noOfColli);
			// The list and free-text overloads commit after printing; both roll back and hand the
			// error to the central handler on failure.
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	public void printASCIIContainerStickerLST(String regionCode, int routeNumber, int stopNumber, String customerName,
			String customerExtraName1, long customerNumber, String customerStreet, String customerStreet2,
			String customerCity, long departmentNumber, int noOfColli, long pnlID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PrintASCIIContainerStickerLST pLst = new PrintASCIIContainerStickerLST(getSession());
			pLst.printStickers(trans, regionCode, routeNumber, stopNumber, customerName, customerExtraName1,
					customerNumber, customerStreet, customerStreet2, customerCity, departmentNumber, noOfColli, pnlID);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.hasLinesWithPutup(trans, packingNotesID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void automaticReplacementUnitex(ArrayList rcList) throws ServerArchipelException {

		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The replacement runs inside a transaction that this method never commits.
			pdPackingNote.automaticReplacementUnitex(trans, rcList);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList deliverySchemes = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(trans, routeStopID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return deliverySchemes;
	}

	public boolean verifyFinishedPacking(long packingNoteId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.verifyFinishedPacking(trans, packingNoteId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version)
			throws ServerArchipelException {

		return new LinenAssistantPDA(this.getSession()).exchangeCartAssistTestConnection(plantCode, version);
	}

	public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version)
			throws ServerArchipelException {

		return new LinenAssistantPDA(this.getSession()).getContainerStockInfo(plantCode, containerIDCode, countDayID,
				version);
	}

	public ContainerStruct processContainerCounts(InputProcessContainer processContainer)
			throws ServerArchipelException {

		Transaction trans = null;
		Session webServiceSession = null;
		boolean nestedSessionStarted = false;

		try {
			// The current session's transaction is obtained and attached before the nested web
			// service session is built, so that session is created against the caller's
			// transaction rather than a fresh one.
			this.getSession().setTransaction(TransactionManager.getInstance().getTransaction(this.getSession()));

			// create a nested web service session
			webServiceSession = WebServiceProcess.createWebServiceSession(
					TransactionManager.getInstance().getTransaction(this.getSession()), this.getSession(),
					this.getSession().getWorkstation().getCode());
			// The flag is set only after the nested session object exists, so the inner finally
			// ends a nested session only when this call reached the point of starting one.
			nestedSessionStarted = true;

			// From here until endNestedSession in the finally block, the web service session is
			// the active one; the counts are processed under it, not under the caller's session.
			AppServer.startNestedSession(webServiceSession);

			// the web service session runs under the current user's profile
			webServiceSession.setSysUserProfile(this.getSession().getSysUserProfile());

			// This transaction belongs to the web service session and is released through that
			// session in the finally block, not through the TransactionManager.
			trans = TransactionManager.getInstance().getTransaction(webServiceSession);

			return new LinenAssistantPDA(webServiceSession).processContainerCounts(processContainer);

		} finally {
			// The nested try makes sure endNestedSession still runs when releasing the web service
			// transaction throws.
			try {
				webServiceSession.releaseTransaction(trans);
			} finally {
				if (nestedSessionStarted)
					AppServer.endNestedSession();
			}
		}
	}

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.packingNoteHasDeliverableLine(trans, packingNoteID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.hasAnyLinesNotBulk(trans, packingNotesID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasMoreBU() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContainer.hasMoreBU(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	public void recalculateTruckLoad(CallbackObject pl, ArrayList routes) throws ServerArchipelException {

		// A null callback leaves the proxy null, and RecalculateTruckLoad then receives null as
		// its listener.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new RecalculateTruckLoad(getSession()).recalculateTruckLoad(trans, proxyPL, routes);

		} catch (Exception e) {
			// Errors are only logged; the caller gets no exception. Nothing in this method commits
			// the transaction.
			ExceptionHandlerServer.handleWithLogOnly(e, "");

		} finally {
			// The null check covers a failure while obtaining the transaction, when there is
			// nothing to release.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/*
	 * For each stop: unlinks its packing notes, cancelled work orders, soil
	 * tickets, proof of visit history and contacts, then removes the stop.
	 */
	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
		Transaction trans = null;
		// The progress proxy is created before the transaction is obtained, so endProcess in the
		// finally block always has a listener to close.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The bar is sized to the number of stops; the bar advances once per stop, after that
			// stop is fully removed.
			proxyPL.setNoOfUnitsBar(notVisitedStops.size());

			Iterator it = notVisitedStops.iterator();
			while (it.hasNext()) {
				StopVO stopVO = null;
				Stop stop = null;

				// The list can hold StopVO or Stop objects; anything that is not a StopVO is cast
				// to Stop. Every later step takes the ID and display fields from whichever of the
				// two is set.
				Object obj = it.next();
				if (obj instanceof StopVO)
					stopVO = (StopVO) obj;
				else
					stop = (Stop) obj;

				proxyPL.setMessage((stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t"
						+ (stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " "
						+ (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));

				// Rows that refer to the stop are unlinked first, and the stop itself is removed
				// only after them.
				pdPackingNote.unlinkPNFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID());

				pdWorkOrder.unlinkCancelledWOFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID());

				pdStop.unlinkFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID(), "SOILTICKET");
				pdStop.unlinkFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID(), "PROOFOFVISITHISTORY");
				pdStop.unlinkFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID(), "CONTACT");
				pdStop.remove(trans, stopVO != null ? stopVO.getID() : stop.getID());

				proxyPL.incrementBar();
			}
			// All stops are committed together, so a failure or cancellation on any stop keeps
			// none of the deletions.
			trans.commit();

		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Other errors are logged only and reported through the progress listener instead of
			// being thrown to the caller.
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
	}

	public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode)
			throws ServerArchipelException {

		// The process handles its own transactions and progress reporting; this method only starts
		// it.
		new LinkOrdersToRouteStatusControlProcess(getSession()).startProcess(pl, routeStatusControlIDs, dialogCode);
	}

	public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContainersPerStop.getAllContainersPerStopForGrid(trans, distributionPointID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryVariations.getCollection(trans, sc, bIntcalculateAvgQty, true, true);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList addToDeliveryNote(final PackingNote pn, final ArrayList delVarID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The generator adds the given delivery variation IDs to the packing note inside this
			// transaction; this method does not commit it.
			return new PackingNoteGenerator(getSession()).addToDeliveryNote(trans, pn, delVarID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek)
			throws ServerArchipelException {
		Transaction trans = null;
		// The driving date is converted before the transaction is opened; checkOnlyWeek is passed
		// through unchanged to the route query.
		Date date = ABSUtil.fromLongToDate(drivingDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRoute.getAllRoutesForCustomerAndDrivingDate(trans, customerID, date, checkOnlyWeek);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

	}
}
