/*
 * doImport reads the import folder from a system setting and skips every file already marked done.
 * It resolves the stock room, quality grade and reason code once, then goes through the files in
 * name order. Each line goes to importLine, which resolves the product and size codes to IDs and
 * looks up the stock reservation for the stock room and grade. It then corrects that reservation
 * by the line's signed quantity. A failing line is logged and skipped. A file that cannot be read
 * is left unrenamed.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The import of the stock room handlings of the Kardex shuttle, run by a client started with
 * -IMPORTSHUTTLEPROCESS (main frame hidden). Every file in the folder of system setting
 * KARDEXIMPORTDIR holds one handling a line, "product code;size code;quantity" as the shuttle
 * files of the stock room are written: a positive quantity was put into the shuttle, a negative
 * one taken out. Each line corrects the stock of the product and size in the stock room of the
 * current business unit with the highest priority, in the quality grade of the priority given,
 * with the reason code of the import (code "-", else the first reason code, as the server takes
 * it for the shuttle import). A file imported is renamed to *.done.
 */
public class ImportStockroomHandling {

	private static final Logger log = Logger.getLogger(ImportStockroomHandling.class);

	private static final String SEPARATOR = ";";

	/**
	 * The quality grade priority is given when the object is created and resolved to a grade on
	 * each doImport.
	 */
	private final int qualityGradePriority;

	public ImportStockroomHandling(int qualityGradePriority) {
		this.qualityGradePriority = qualityGradePriority;
	}

	public void doImport() {
		String importDir = ProxyAppServer.getInstance().getStringSettingValue("KARDEXIMPORTDIR");
		// A blank setting yields no files. listFiles returns null when the path is not a readable
		// folder, and both cases end in the log message below. The ".done" test ignores case.
		File[] files = (importDir == null || importDir.trim().length() == 0) ? null
				: new File(importDir.trim()).listFiles((dir, name) -> !name.toLowerCase().endsWith(".done"));
		if (files == null || files.length == 0) {
			log.info("No stock room handling files to import (KARDEXIMPORTDIR " + importDir + ")");
			return;
		}
		StockRoom stockRoom;
		QualityGrade qualityGrade;
		ReasonCode reasonCode;
		// A failure resolving any of the three ends the run before any file is touched.
		try {
			stockRoom = ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForBU(ABSSettings.getCurrentBusinessUnit().getID());
			qualityGrade = ProxyAppServer.getInstance().getGarmentMgr().getQualityGradeForPriority(qualityGradePriority);
			reasonCode = getReasonCodeForImport();
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Stock room handlings not imported");
			return;
		}
		if (stockRoom == null || qualityGrade == null || reasonCode == null) {
			log.error("Stock room handlings not imported: no stock room, quality grade " + qualityGradePriority + " or reason code");
			return;
		}
		// Sorting by path imports the files in name order.
		Arrays.sort(files);
		for (File file : files) {
			// Subfolders are listed too, and are skipped here.
			if (!file.isFile()) {
				continue;
			}
			int lines = 0;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// The limit -1 keeps trailing empty fields. "P1;M;-2" gives product P1, size M
					// and quantity -2, while "P1;M;" gives an empty quantity whose parse fails and
					// is logged below.
					String[] fields = line.split(SEPARATOR, -1);
					// Lines with fewer than three fields or no product code are passed over
					// without a log entry and are not counted.
					if (fields.length < 3 || fields[0].trim().length() == 0) {
						continue;
					}
					try {
						importLine(stockRoom, qualityGrade, reasonCode, fields[0].trim(), fields[1].trim(), Integer.parseInt(fields[2].trim()));
						lines++;
					} catch (Exception ex) {
						// A failing line is logged and the rest of the file still runs; the file
						// is renamed afterwards all the same.
						ExceptionHandler.handleWithLogOnly(ex, file.getPath() + ": line not imported: " + line);
					}
				}
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "File " + file.getPath() + " not imported");
				// A file whose reading fails is not renamed, so the next run lists it again.
				continue;
			}
			// Because of the ".done" suffix the filter above leaves the file out of later runs.
			file.renameTo(new File(file.getPath() + ".done"));
			log.info(lines + " stock room handlings imported from " + file.getPath());
		}
	}

	private void importLine(StockRoom stockRoom, QualityGrade qualityGrade, ReasonCode reasonCode, String productCode, String sizeCode, int quantity) throws Exception {
		long productID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
		long sizeID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
		// An ID of 0 or less means the code was not found.
		if (productID <= 0 || sizeID <= 0) {
			throw new Exception("Product " + productCode + " / size " + sizeCode + " not found");
		}
		StockReservationPerGrade srpg = ProxyAppServer.getInstance().getStockRoomMgr().getStockReservationPerGrade(stockRoom.getID(), productID, sizeID, -1, false, qualityGrade.getID());
		if (srpg == null) {
			throw new Exception("No stock of product " + productCode + " / size " + sizeCode + " in stock room " + stockRoom.getCode());
		}
		// The quantity is passed with its sign, so a negative line lowers the stock.
		ProxyAppServer.getInstance().getStockRoomMgr().correctStockReservation(srpg, quantity, reasonCode, -1, true);
	}

	private ReasonCode getReasonCodeForImport() throws Exception {
		long reasonCodeID = -1;
		try {
			// A failed lookup counts as not found, which leads to the fallback below.
			reasonCodeID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", "-");
		} catch (Exception ex) {
			reasonCodeID = -1;
		}
		if (reasonCodeID <= 0) {
			reasonCodeID = ProxyAppServer.getInstance().getHelperMgr().getFirstID("REASONCODE", "REASONCODE_ID");
		}
		// Returns null when no reason code exists at all, and doImport then stops.
		return reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null;
	}
}
