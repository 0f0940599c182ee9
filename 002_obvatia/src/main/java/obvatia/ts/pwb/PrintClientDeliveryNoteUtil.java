/*
 * Prints the delivery notes and customer stickers for a batch from a list of notes or note ids.
 * printClientDeliveryNotes loads full notes from the server when it is given ids. It then runs the
 * delivery-note report and, if requested, hands the same notes to printCustomerStickers.
 * printCustomerStickers builds one ReportParam per distinct customer and stores them on the server
 * under one report run id, which the sticker report reads. Any failure along the way ends in a
 * single error dialog carrying the caller's message.
 */
package obvatia.ts.pwb;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.forms.pwb.PrintClientDeliveryNoteReport;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Prints the papers of the client delivery notes of a batch at the residential stations: the delivery
 * notes themselves and the customer stickers (one per customer of the notes).
 */
public class PrintClientDeliveryNoteUtil {

	/**
	 * Report file the sticker ReportEngineNew is built from.
	 */
	public static final String customerStickerRPT = "CustomerSticker.rpt";

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private PrintClientDeliveryNoteUtil() {
	}

	/**
	 * @param batchID the batch of the notes
	 * @param frame parent of the print dialogs
	 * @param dialogCode the dialog whose print configuration is used
	 * @param errorMessage shown when printing fails
	 * @param presortNumber the presort number of the batch (0 for none)
	 * @param clientDelNotes the notes to print, or their ids (Long) as closing the batch returns them
	 */
	public static void printClientDeliveryNotes(long batchID, Frame frame, String dialogCode, String errorMessage,
			boolean printDeliveryNotes, boolean printCustomerStickers, int presortNumber, ArrayList clientDelNotes) {
		// A null or empty list returns before any server call, so no report and no dialog appear.
		if (clientDelNotes == null || clientDelNotes.isEmpty()) {
			return;
		}
		try {
			// The first element decides for the whole list: if it is a Long, the list is replaced
			// by the notes the server returns for the batch and presort number, so both reports
			// below always receive ClientDeliveryNote objects.
			if (clientDelNotes.get(0) instanceof Long) {
				clientDelNotes = new ArrayList(ProxyAppServer.getInstance().getPWBMgr()
						.getClientDelNotesInBatchForPrint(batchID, -1, presortNumber, clientDelNotes));
			}
			if (printDeliveryNotes) {
				new PrintClientDeliveryNoteReport(PrintClientDeliveryNoteReport.PRINT)
						.printClientDeliveryGroupedByLanguageNoteWithoutThreadForTS(clientDelNotes, frame, dialogCode);
			}
			// Stickers come after the delivery notes; an exception while printing the notes skips
			// them, because control jumps straight to the catch.
			if (printCustomerStickers) {
				printCustomerStickers(batchID, dialogCode, presortNumber, clientDelNotes);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, errorMessage);
		}
	}

	/**
	 * Builds one parameter row per customer, not per note: notes for customers 7, 7, 9, 7, 9 give
	 * two rows, for 7 then 9, in first-seen order; each row also carries the batch id and presort
	 * number.
	 */
	private static void printCustomerStickers(long batchID, String dialogCode, int presortNumber, ArrayList clientDelNotes)
			throws Exception {
		ArrayList parameters = new ArrayList();
		Set<Long> customers = new HashSet<Long>();
		for (Iterator it = clientDelNotes.iterator(); it.hasNext();) {
			ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
			long customerID = cdn.getCustomer().getID();
			// Set.add returns false for a customer already seen, which is what drops the
			// duplicates.
			if (customers.add(customerID)) {
				ReportParam rp = new ReportParam(customerID);
				rp.setNumber1Value(batchID);
				rp.setNumber4Value(presortNumber);
				parameters.add(rp);
			}
		}
		// The server stores all rows together and returns the run id the report uses to find them.
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ReportEngineNew ren = new ReportEngineNew(customerStickerRPT);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
		ren.setDialogCode(dialogCode);
		// The printer configuration for this dialog code and workstation has to be set on the
		// engine before print is called.
		PrintingEngineManager.getInstance().setPrintConfiguration(ren, dialogCode, ABSSettings.getWorkstationSettings());
		PrintingEngineManager.getInstance().print(ren);
	}
}
