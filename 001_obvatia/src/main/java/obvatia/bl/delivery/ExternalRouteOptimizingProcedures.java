/*
 * Export and import are independent calls that share only the session, the transaction and the
 * data access fields. doExport selects the route controls, and for each one collects the IDs of
 * its notes. It loads those notes again through getPackingNotesForContainerStickerLST, writes one
 * row per note with row() and then stamps the route control's export date.
 * doImportRouteStopChanges reads every CSV file of the import directory in name order and passes
 * the five numbers of each row to updateForExternalOptimizing. Both report progress per route
 * control or per file when a callback is given.
 */
package obvatia.bl.delivery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The exchange with an external route optimization. The export writes, for the route controls
 * of a driving date, one row per delivery note to a file in the directory of system setting
 * EXTROUTEOPTEXPORTDIR: route, route control, stop, stop number, note, customer with address and
 * the carts per transport article. The import reads the planned changes from the files in the
 * directory of system setting EXTROUTEOPTIMPORTDIR, one row per note: note key, key of a note to
 * move with it (or -1), stop key, stop number, route key; a file read in a run that is not a test
 * is renamed to end in .DONE.
 */
public class ExternalRouteOptimizingProcedures extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExternalRouteOptimizingProcedures.class);

	/**
	 * Field separator of the export and import files alike; text fields of the export have it
	 * replaced by a space.
	 */
	private static final String SEPARATOR = ";";
	private static final String CRLF = "\r\n";

	private final Session session;
	private final Transaction trans;

	/**
	 * pdRouteControl selects route controls and stamps their export date; pdPackingNote supplies
	 * notes and transport articles and applies the imported changes.
	 */
	private IPDRouteControl pdRouteControl;
	private IPDPackingNote pdPackingNote;

	public ExternalRouteOptimizingProcedures(Session session, Transaction trans) {
		super();
		this.session = session;
		this.trans = trans;
	}

	/**
	 * Exports the notes of the route controls of the driving date, of the routes numbered from
	 * minRouteNumber to maxRouteNumber, or of all routes; every exported route control gets its
	 * export date.
	 */
	public void doExport(CallbackObject pl, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws Exception {
		// Every progress call is guarded by a null check on this, so pl may be null.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		// allRoutes widens the range to 0..Integer.MAX_VALUE and ignores the given route numbers;
		// otherwise both bounds are passed on as given.
		ArrayList<RouteControl> routeControls = pdRouteControl.getRouteControlsForRouteRangeAndDate(trans, allRoutes ? 0 : minRouteNumber,
				allRoutes ? Integer.MAX_VALUE : maxRouteNumber, drivingDate);
		String dir = AppServer.getInstance().getStringSettingValue(plant, "EXTROUTEOPTEXPORTDIR");
		// The name holds the driving date and the time of day down to milliseconds, as
		// ROUTES_<yyyyMMdd>_<HHmmssSSS>.CSV, so exports of the same date made at different moments
		// go to different files.
		File file = new File(dir, "ROUTES_" + new SimpleDateFormat("yyyyMMdd").format(drivingDate) + "_"
				+ new SimpleDateFormat("HHmmssSSS").format(new java.util.Date()) + ".CSV");
		// Created before the loop and before progress starts, so the file exists, possibly empty,
		// even when no route control matches.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		int rows = 0;
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(routeControls.size());
			}
			// Each route control is finished, rows and export date, before the next one starts.
			for (RouteControl rc : routeControls) {
				// Notes are fetched for one route control at a time, passed as a one-element list;
				// only their IDs are kept.
				ArrayList ids = new ArrayList();
				for (Iterator it = pdPackingNote.getPackingNotesForRouteControls(trans, new ArrayList(Arrays.asList(rc)), null, null, false).iterator(); it
						.hasNext();) {
					ids.add(Long.valueOf(((PackingNote) it.next()).getID()));
				}
				// Rows are written from the notes this second call returns, in the order it
				// returns them.
				for (Iterator it = pdPackingNote.getPackingNotesForContainerStickerLST(trans, ids).iterator(); it.hasNext();) {
					writer.write(row((PackingNote) it.next(), rc, plant));
					rows++;
				}
				// Stamped only after the route control's rows are written; an exception in between
				// leaves it unstamped.
				pdRouteControl.updateExportDate(trans, rc.getID());
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} finally {
			// The writer is closed and progress ended even when the export stops early.
			writer.close();
			if (proxyPL != null) {
				// Shows the number of rows written so far and the file path.
				proxyPL.setMessage(rows + " " + file.getPath());
				proxyPL.endProcess(session);
			}
		}
		// Reached only after a complete export; an exception skips this log line.
		logger.info(rows + " delivery notes exported for route optimization to " + file.getPath());
	}

	/**
	 * Builds one row: route key and number, route control key, stop key and number, note key and
	 * number, customer number, name, street and city, then one description and count pair per
	 * transport article.
	 */
	private String row(PackingNote pn, RouteControl rc, Plant plant) throws ServerArchipelException {
		Address a = pn.getCustomer().getVisitAddress();
		StringBuilder sb = new StringBuilder();
		// A note without route gives -1 as key and 0 as number, and one without stop gives -1 as
		// stop key, so these fields are never empty. The customer must be present, while the visit
		// address may be null.
		sb.append(pn.getRoute() != null ? pn.getRoute().getID() : -1L).append(SEPARATOR);
		sb.append(pn.getRoute() != null ? pn.getRoute().getRouteNumber() : 0).append(SEPARATOR);
		sb.append(rc.getID()).append(SEPARATOR);
		sb.append(pn.getStop() != null ? pn.getStop().getID() : -1L).append(SEPARATOR);
		sb.append(pn.getStopNumber()).append(SEPARATOR);
		sb.append(pn.getID()).append(SEPARATOR);
		sb.append(pn.getNoteNumber()).append(SEPARATOR);
		sb.append(pn.getCustomer().getNumber()).append(SEPARATOR);
		// Free texts go through text(), so null becomes empty and ';' a space; numbers are written
		// as they are.
		sb.append(text(pn.getCustomer().getName())).append(SEPARATOR);
		sb.append(text(a == null ? null : a.getStreet())).append(SEPARATOR);
		sb.append(text(a == null ? null : a.getCity()));
		// After the fixed eleven fields come two fields per transport article, so the field count
		// varies by note, e.g. two articles give 15 fields.
		for (Iterator it = pdPackingNote.getTransportArticlesForExternalRouteOptimization(trans, pn.getID(), plant.getID()).iterator(); it.hasNext();) {
			Object[] ta = (Object[]) it.next();
			sb.append(SEPARATOR).append(text((String) ta[0])).append(SEPARATOR).append(ta[1]);
		}
		return sb.append(CRLF).toString();
	}

	/**
	 * Returns an empty string for null and replaces every separator by a space, so the text stays
	 * one field.
	 */
	private static String text(String s) {
		return s == null ? "" : s.replace(SEPARATOR, " ");
	}

	/**
	 * Applies the planned changes of the import files to the delivery notes.
	 */
	public void doImportRouteStopChanges(CallbackObject pl, boolean testRun) throws ServerArchipelException {
		// testRun does not skip the updates made here; it only keeps the files from being renamed,
		// so they are read again by the next run.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		try {
			String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXTROUTEOPTIMPORTDIR");
			// Only names ending in .CSV, in any case, are read, so renamed .DONE files are
			// skipped. listFiles returns null when the directory is missing or unreadable; the
			// method then returns, and the finally block still ends progress.
			File[] files = new File(dir).listFiles((d, name) -> name.toUpperCase().endsWith(".CSV"));
			if (files == null) {
				return;
			}
			// Sorted by path, so when several files exist the one whose name sorts first is
			// applied first.
			Arrays.sort(files);
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(files.length);
			}
			for (File file : files) {
				int changes = 0;
				// Read as UTF-8, the encoding the export writes.
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Blank lines are skipped and not counted.
						if (line.trim().length() == 0) {
							continue;
						}
						// Limit -1 keeps trailing empty fields. Each of the first five fields is
						// trimmed and parsed, e.g. "101; -1 ;7;3;12" gives note 101, -1 for the
						// note to move with it, stop 7, stop number 3 and route 12. Extra fields
						// are ignored. Fewer than five fields, or a value that is not a number,
						// throws at that row, after the earlier rows were already passed on.
						String[] f = line.split(SEPARATOR, -1);
						pdPackingNote.updateForExternalOptimizing(trans, Long.parseLong(f[0].trim()), Long.parseLong(f[1].trim()), Long.parseLong(f[2].trim()),
								Integer.parseInt(f[3].trim()), Long.parseLong(f[4].trim()));
						// Counts rows per file, for the log and the progress message.
						changes++;
					}
				} finally {
					// Closed even on a parse error; the file then keeps its .CSV name and is read
					// again by the next run.
					reader.close();
				}
				if (!testRun) {
					// The new name ends in .CSV.DONE, which the .CSV filter no longer matches in
					// later runs.
					file.renameTo(new File(file.getPath() + ".DONE"));
				}
				logger.info(changes + " route stop changes read from " + file.getPath() + (testRun ? " (test run)" : ""));
				if (proxyPL != null) {
					proxyPL.setMessage(changes + " " + file.getName());
					proxyPL.incrementBar();
				}
			}
		} catch (Exception e) {
			// Every exception, parse errors included, goes to ExceptionHandlerServer.handle and
			// ends the import at that point.
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}
}
