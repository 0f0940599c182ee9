/*
 * For each route control of the list, export loads the route control, gets its stops with their
 * notes, collects the note IDs from those stops and opens a new UTF-8 file. It hands the writer
 * and one iterator over the stops to the packing note line query. Every stop still left in that
 * iterator afterwards is written as a header record by exportStopDeliveryNote. Both record writers
 * build a whole line in a StringBuilder through field(), which keeps the field count fixed and
 * keeps separators and line breaks out of values. Progress reporting is optional, moves once per
 * finished file and is always ended.
 */
package obvatia.bl.delivery;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports the delivery notes of route controls to the route assistant (PDS): one file per route
 * control in the directory of system setting PDSEXPORTDIR, holding for every stop a header record
 * (H) followed by the records of its delivery note lines (L). Fields are separated by ';'.
 */
public class ExportPDSProcedure extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportPDSProcedure.class);

	/**
	 * Written before every field, the first one after the record type included; a value holding it
	 * gets a space instead, so a reader can always split fields on it.
	 */
	static final String SEPARATOR = ";";
	/**
	 * Ends every record and is appended explicitly rather than through newLine, so the files have
	 * CR LF line ends on every platform.
	 */
	static final String CRLF = "\r\n";

	private final Session session;
	private final Transaction trans;

	/**
	 * Data access used per route control: pdRouteControl loads it, pdStop returns its stops with
	 * their notes, and pdPackingNoteLine receives the open writer for the note lines.
	 */
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	private IPDPackingNoteLine pdPackingNoteLine;

	/**
	 * The session gives the plant and ends progress; the transaction is used for every database
	 * read of an export.
	 */
	public ExportPDSProcedure(Session session, Transaction trans) {
		super();
		this.session = session;
		this.trans = trans;
	}

	/**
	 * Writes one file per route control of the list.
	 */
	public void export(CallbackObject pl, ArrayList routeControlList) throws Exception {
		// Every progress call below is guarded by a null check on this, so pl may be null and then
		// no progress is shown.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		// Read once per call from the plant of the session's current business unit; every file of
		// the run goes to this directory.
		String exportDir = AppServer.getInstance().getStringSettingValue(plant, "PDSEXPORTDIR");
		// Created per call because SimpleDateFormat instances are not thread-safe; it puts the
		// driving date into the file name as eight digits.
		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
				// One bar unit per route control; the bar moves only after that route control's
				// file is closed.
				proxyPL.setNoOfUnitsBar(routeControlList.size());
			}
			for (Iterator it = routeControlList.iterator(); it.hasNext();) {
				RouteControl routeControl = (RouteControl) it.next();
				// Loaded before the stop query, which is given the same route control.
				pdRouteControl.load(trans, routeControl);
				ArrayList stops = pdStop.getStopDeliveryNotesForExportPDS(trans, routeControl);
				// The stop query keeps each packing note's ID in the ID of its route stop.
				ArrayList pnIDs = new ArrayList();
				// The ID list follows stop order; it is empty only when there are no stops, and
				// then no note line query is made.
				for (Iterator itStop = stops.iterator(); itStop.hasNext();) {
					pnIDs.add(Long.valueOf(((Stop) itStop.next()).getRouteStop().getID()));
				}
				// Name parts are route number, driving date and route control ID, e.g. route 12
				// and route control 345 give PDS_12_<yyyyMMdd>_345.TXT. FileOutputStream is opened
				// without append, so a file of that name from an earlier run is replaced.
				File file = new File(exportDir, "PDS_" + routeControl.getRoute().getRouteNumber() + "_"
						+ fileDateFormat.format(routeControl.getDrivingDate()) + "_" + routeControl.getID() + ".TXT");
				// The encoding is given explicitly, so the files do not depend on the server's
				// default charset.
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
				try {
					// One iterator serves both steps: the line query receives it, and the while
					// loop below goes on from wherever the query left it, so stops the query has
					// already taken are not visited there again.
					Iterator notesIt = stops.iterator();
					if (!pnIDs.isEmpty()) {
						pdPackingNoteLine.getStopDeliveryNotesForExportPDS(trans, bw, notesIt, pnIDs);
					}
					// Stops whose notes have no lines still get their header.
					while (notesIt.hasNext()) {
						exportStopDeliveryNote(bw, notesIt);
					}
				} finally {
					// Runs even when writing fails; the exception then leaves the loop, so route
					// controls after the failing one get no file.
					bw.close();
				}
				logger.info("PDS export written: " + file.getPath());
				if (proxyPL != null) {
					proxyPL.setMessage(file.getPath());
					proxyPL.incrementBar();
				}
			}
		} finally {
			if (proxyPL != null) {
				// Ends progress whether all files were written or an exception escaped the loop.
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Writes the header record of the next stop of the iterator and returns its note number.
	 */
	public static long exportStopDeliveryNote(BufferedWriter bw, Iterator notesIt) throws IOException {
		// Takes exactly one element, so the caller must check hasNext() first or
		// NoSuchElementException is thrown.
		Stop stop = (Stop) notesIt.next();
		Customer customer = stop.getCustomer();
		Address address = customer.getVisitAddress();
		// Customer, visit address, route stop and delivery point are used without null checks, so
		// every stop must carry all of them.
		DeliveryPoint dp = stop.getRouteStop().getDeliveryPoint();
		// Several values travel in fields of other names; see PDStop.getStopDeliveryNotesForExportPDS.
		StringBuilder sb = new StringBuilder("H");
		field(sb, stop.getSystemUserID()); // route control
		field(sb, stop.getID()); // note number
		field(sb, stop.getStopNumber());
		field(sb, stop.getRouteStop().getStopType());
		field(sb, customer.getNumber());
		field(sb, customer.getBillToCustomer()); // debtor number
		field(sb, dp.getCode());
		field(sb, customer.getName());
		field(sb, customer.getExtraname1());
		field(sb, customer.getExtraname2()); // distribution point description
		field(sb, address.getStreet());
		field(sb, address.getZipCode());
		field(sb, address.getCity());
		field(sb, customer.getPhoneNo());
		field(sb, customer.getEMail()); // person identification of the last signature
		field(sb, stop.getArrivalTime()); // opening time
		field(sb, dp.getBreakStartTime());
		field(sb, dp.getBreakEndTime());
		field(sb, stop.getDepartureTime()); // closing time
		field(sb, stop.getRouteListInstructions());
		field(sb, customer.getSoldToCustomer()); // driver instruction
		field(sb, stop.getContainerNumber()); // processing business unit
		// Booleans are written as Y or N, not as Java's true or false.
		field(sb, stop.isHasContact() ? "Y" : "N"); // mounting products
		field(sb, customer.isSignatureRequired() ? "Y" : "N");
		bw.write(sb.append(CRLF).toString());
		// Returns the same value that was written in the note number field of this header.
		return stop.getID();
	}

	/**
	 * Writes the record of one delivery note line.
	 */
	public static void exportDeliveryNoteLine(BufferedWriter bw, PackingNoteLine pnl) throws IOException {
		// Several values travel in fields of other names; see PDPackingNoteLine.getStopDeliveryNotesForExportPDS.
		StringBuilder sb = new StringBuilder("L");
		// As in the header, L comes first and each field adds its own leading separator, so a line
		// record has 15 fields after the L.
		field(sb, pnl.getSystemUserID()); // note number
		field(sb, pnl.getID());
		field(sb, pnl.getScannedBundles()); // delivery scheme, -1 for none
		field(sb, pnl.getCustomCode()); // delivery scheme code
		field(sb, pnl.getProduct().getCode());
		field(sb, pnl.getProduct().getLegacyProductCode()); // size code
		field(sb, pnl.getProduct().getDescription());
		field(sb, pnl.getToBeDeliveredAmount());
		field(sb, pnl.getStandardAmount()); // expected straight even return
		field(sb, pnl.getProduct().getABCCode()); // registration unit
		field(sb, pnl.getDeliveredAmount()); // on-site inventory adjustments
		field(sb, pnl.getVariationAmount()); // last delivered quantity
		field(sb, pnl.getReplacementQty()); // last returned quantity
		// Math.round rounds half up to a whole number, e.g. 2.5 gives 3 and 2.49 gives 2, so this
		// field never shows decimals.
		field(sb, Math.round(pnl.getAmount())); // average delivered quantity
		field(sb, pnl.getLocation()); // activity
		bw.write(sb.append(CRLF).toString());
	}

	/**
	 * A null value leaves the field empty but still writes the separator, so every record keeps
	 * its field count. String.valueOf turns numbers and other objects into text. In that text ';',
	 * CR and LF become spaces, e.g. "A;B", a line break and "C" give "A B C", so a value can
	 * neither add a field nor split a record.
	 */
	private static void field(StringBuilder sb, Object value) {
		sb.append(SEPARATOR);
		if (value != null) {
			sb.append(String.valueOf(value).replace(SEPARATOR, " ").replace('\r', ' ').replace('\n', ' '));
		}
	}
}
