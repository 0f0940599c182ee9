/*
 * Exports one plant's stock transactions to a semicolon separated CSV file, either as a scheduled
 * process or as an interactive run. exportStockTransactions opens the process log when the plant
 * process has a process and checks the export folder. readTransactions then builds every line in
 * memory and collects the ids, and the file is written in one go. In the scheduled mode
 * setExported then stamps those ids with today's date, and the run commits. Messages go through
 * message to the logger, the process log and the progress listener alike.
 */
package obvatia.bl.garment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProcessCancelledException;

/**
 * The export of the stock transactions of a plant's stock rooms to an outside stock system
 * (process 47): one line per stock transaction (id, date, time stamp, transaction type, reason
 * code, stock room, product, size, quality grade, from and to location, quantity, document) in
 * the file StockTransactions_<timestamp>.csv in the folder of the plant setting
 * STOCKTRANSEXPORTDIR. The scheduled run exports the transactions not exported yet and gives them
 * their export date; a run by date exports the transactions of the date range again.
 */
public class ExportStockTransactionsInterface extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportStockTransactionsInterface.class);

	private static final String SEPARATOR = ";";
	private static final String CRLF = "\r\n";

	/**
	 * Ends in a placeholder and a space so that SQL_NOT_EXPORTED or SQL_BY_DATE can be appended as
	 * the rest of the where clause; parameter 1 is always the plant id.
	 */
	private static final String SQL_TRANSACTIONS = "select ST.STOCKTRANSACTION_ID, ST.TRANSACTIONDATE, ST.TRANSACTIONTIMESTAMP, TT.CODE, RC.CODE, "
			+ "SR.CODE, P.CODE, SD.CODE, QG.CODE, FSRL.LOCATIONCODE, TSRL.LOCATIONCODE, ST.QUANTITY, ST.DOCUMENTTYPE, ST.DOCUMENTNUMBERPREFIX, ST.DOCUMENTNUMBER "
			+ "from STOCKTRANSACTION ST "
			+ "join TRANSACTIONTYPE TT on TT.TRANSACTIONTYPE_ID = ST.TRANSACTIONTYPE_ID "
			+ "join STOCKRESERVATIONPERGRADE SRPG on SRPG.STOCKRESERVATIONPERGRADE_ID = ST.STOCKRESERVATIONPERGRADE_ID "
			+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID "
			+ "join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID "
			+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.BUSINESSUNIT_ID "
			+ "join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
			+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID "
			+ "left outer join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRPG.QUALITYGRADE_ID "
			+ "left outer join REASONCODE RC on RC.REASONCODE_ID = ST.REASONCODE_ID "
			+ "left outer join STOCKROOMLOCATION FSRL on FSRL.STOCKROOMLOCATION_ID = ST.FROMSTOCKROOMLOCATION_ID "
			+ "left outer join STOCKROOMLOCATION TSRL on TSRL.STOCKROOMLOCATION_ID = ST.TOSTOCKROOMLOCATION_ID "
			+ "where BU.PLANT_ID = ? ";

	/**
	 * Ordering by id keeps the file lines and the list of ids in the same order.
	 */
	private static final String SQL_NOT_EXPORTED = "and ST.EXPORTDATE is null order by ST.STOCKTRANSACTION_ID";

	/**
	 * Both bounds are inclusive, so the same date as from and to exports that one day.
	 */
	private static final String SQL_BY_DATE = "and ST.TRANSACTIONDATE >= ? and ST.TRANSACTIONDATE <= ? order by ST.STOCKTRANSACTION_ID";

	private static final String SQL_SET_EXPORTED = "update STOCKTRANSACTION set EXPORTDATE = ? where STOCKTRANSACTION_ID = ?";

	private final Session session;

	public ExportStockTransactionsInterface(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Writes the export file; exportByDate false exports the transactions not exported yet (the
	 * dates are then not used), true those of the transaction dates fromDate to toDate.
	 */
	public void exportStockTransactions(Transaction trans, PlantProcess plantProcess, boolean exportByDate, Date fromDate, Date toDate,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		// Null when the plant process has no process; message and the finally block then skip the
		// log.
		ScheduledProcessLogFile log = null;
		if (plantProcess.getProcess() != null) {
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
					ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
					plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
					ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		}
		try {
			String exportDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "STOCKTRANSEXPORTDIR");
			// An unset or blank folder fails before anything is read, so no transaction is marked.
			if (exportDir == null || exportDir.trim().length() == 0) {
				throw new ServerArchipelException("System setting STOCKTRANSEXPORTDIR is not set");
			}
			StringBuilder lines = new StringBuilder();
			ArrayList<Long> exportedIDs = readTransactions(trans, plantProcess, exportByDate, fromDate, toDate, lines, proxyPL);
			// When nothing is found, no file is created and nothing is marked or committed; the
			// finally block still ends the log.
			if (exportedIDs.isEmpty()) {
				message(log, proxyPL, "No stock transactions to export");
				return;
			}
			File file = new File(exportDir.trim(), "StockTransactions_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
			Writer writer = null;
			try {
				String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET"));
				writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
				writer.write(lines.toString());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
				}
			}
			// Only the scheduled mode stamps EXPORTDATE, so a run by date can repeat a range
			// without removing transactions from the next scheduled run. The stamping comes after
			// the file is written and is made permanent by the commit below.
			if (!exportByDate) {
				setExported(trans, exportedIDs);
			}
			trans.commit();
			message(log, proxyPL, exportedIDs.size() + " stock transactions exported to " + file.getPath());
		} finally {
			if (log != null) {
				log.end();
			}
		}
	}

	private ArrayList<Long> readTransactions(Transaction trans, PlantProcess plantProcess, boolean exportByDate, Date fromDate, Date toDate,
			StringBuilder lines, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_TRANSACTIONS + (exportByDate ? SQL_BY_DATE : SQL_NOT_EXPORTED));
			stmt.setLong(1, plantProcess.getPlant().getID());
			// Parameters 2 and 3 exist only in the SQL_BY_DATE suffix, so they are bound only in
			// that mode.
			if (exportByDate) {
				stmt.setDate(2, fromDate);
				stmt.setDate(3, toDate);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
				Date transactionDate = rs.getDate(2);
				Timestamp transactionTimestamp = rs.getTimestamp(3);
				// Fifteen fields per line: the id, the date as yyyyMMdd, the timestamp as
				// yyyyMMddHHmmss, and the eight codes of columns 4 to 11. Then come quantity,
				// document type, prefix and document number; null text columns become empty
				// fields.
				lines.append(rs.getLong(1)).append(SEPARATOR);
				lines.append(transactionDate == null ? "" : dateFormat.format(transactionDate)).append(SEPARATOR);
				lines.append(transactionTimestamp == null ? "" : timeFormat.format(transactionTimestamp)).append(SEPARATOR);
				for (int column = 4; column <= 11; column++) {
					lines.append(field(rs.getString(column))).append(SEPARATOR);
				}
				// getInt and getLong give 0 for SQL NULL, so a missing quantity, document type or
				// number is written as 0.
				lines.append(rs.getInt(12)).append(SEPARATOR);
				lines.append(rs.getInt(13)).append(SEPARATOR);
				lines.append(field(rs.getString(14))).append(SEPARATOR);
				lines.append(rs.getLong(15)).append(CRLF);
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (ProcessCancelledException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	private void setExported(Transaction trans, ArrayList<Long> ids) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_SET_EXPORTED);
			// All rows of the run get the same date. Each id gets its own update in the caller's
			// transaction, and nothing is committed here.
			Date today = new Date(System.currentTimeMillis());
			for (Long id : ids) {
				stmt.setDate(1, today);
				stmt.setLong(2, id.longValue());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sends one text to the log4j logger and, when they are present, to the process log and to the
	 * progress listener.
	 */
	private static void message(ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL, String message) throws ServerArchipelException {
		logger.info(message);
		if (log != null) {
			log.addMessageLinePlusNewLine(message);
		}
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		// E.g. "A;B\r\nC" becomes "A,B  C": semicolons turn into commas and each line-end
		// character into a space, so the number of fields and lines stays fixed.
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
