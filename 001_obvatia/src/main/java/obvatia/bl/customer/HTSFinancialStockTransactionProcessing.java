/*
 * Runs two scheduled jobs over a plant's stock transactions, sharing the Transaction and
 * PlantProcess given to the constructor. The collect run copies every stock transaction with a
 * calculation price that has not been collected yet into HTSFINANCIALSTOCKTRANS with one
 * insert-select, and leaves the commit to the caller. The export run reads the collected rows that
 * have no export date, builds semicolon-separated lines in memory, writes them to a new file, then
 * stamps each row as exported and commits. Each run opens its own process log and ends it in a
 * finally block.
 */
package obvatia.bl.customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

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

/**
 * The financial stock transactions of the HTS interface (module HTSSTOCKTRANSACTIONS).
 * The collect run (process 83) takes every stock transaction of the plant's stock rooms that has
 * a calculation price and was not collected yet into HTSFINANCIALSTOCKTRANS with its value
 * (quantity times calculation price); the caller commits. The export run (process 84) writes the
 * collected transactions not exported yet into the file HTSStockTransactions_<timestamp>.csv in
 * the folder of the plant setting HTSEXPORTDIR and gives them their export date.
 */
public class HTSFinancialStockTransactionProcessing extends MethodObject {

	/**
	 * Fields of a line are joined by this separator, which is why field() replaces it inside text
	 * values.
	 */
	private static final String SEPARATOR = ";";
	/**
	 * Every line ends with a carriage return and a line feed, whatever the server platform.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * A single statement does the whole collect. Its placeholders are the user, the timestamp and
	 * the plant, in that order. The not-exists clause makes a repeated run skip transactions that
	 * were already collected. The database computes the amount: for example, 3 pieces at 12.5 give
	 * 37.5. The export date starts null, and that null is what marks a row for export.
	 */
	private static final String SQL_COLLECT = "insert into HTSFINANCIALSTOCKTRANS (HTSFINANCIALSTOCKTRANS_ID, STOCKTRANSACTION_ID, PLANT_ID, "
			+ "TRANSACTIONDATE, QUANTITY, CALCULATIONPRICE, AMOUNT, EXPORTDATE, SYSTEMUSER_ID, TIMESTAMP) "
			+ "select SEQ_HTSFINANCIALSTOCKTRANS.NEXTVAL, ST.STOCKTRANSACTION_ID, BU.PLANT_ID, ST.TRANSACTIONDATE, ST.QUANTITY, ST.CALCULATIONPRICE, "
			+ "ST.QUANTITY * ST.CALCULATIONPRICE, null, ?, ? "
			+ "from STOCKTRANSACTION ST "
			+ "join STOCKRESERVATIONPERGRADE SRPG on SRPG.STOCKRESERVATIONPERGRADE_ID = ST.STOCKRESERVATIONPERGRADE_ID "
			+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID "
			+ "join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID "
			+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SR.BUSINESSUNIT_ID "
			+ "where BU.PLANT_ID = ? and ST.CALCULATIONPRICE is not null "
			+ "and not exists (select 1 from HTSFINANCIALSTOCKTRANS H where H.STOCKTRANSACTION_ID = ST.STOCKTRANSACTION_ID)";

	/**
	 * readTransactionsToExport reads columns 1 to 13 by position, so adding or moving a column
	 * means shifting the indices there. The reason code uses a left outer join, so a transaction
	 * without one still exports, with empty reason fields. The ordering makes the file lines and
	 * the id list follow the transaction date, then the id.
	 */
	private static final String SQL_TO_EXPORT = "select H.HTSFINANCIALSTOCKTRANS_ID, ST.DOCUMENTNUMBERPREFIX, ST.DOCUMENTNUMBER, H.TRANSACTIONDATE, "
			+ "TT.CODE, RC.CODE, RC.EXTSTOCKTRANSTYPE_ID, SR.CODE, P.CODE, SD.CODE, H.QUANTITY, H.CALCULATIONPRICE, H.AMOUNT "
			+ "from HTSFINANCIALSTOCKTRANS H "
			+ "join STOCKTRANSACTION ST on ST.STOCKTRANSACTION_ID = H.STOCKTRANSACTION_ID "
			+ "join TRANSACTIONTYPE TT on TT.TRANSACTIONTYPE_ID = ST.TRANSACTIONTYPE_ID "
			+ "join STOCKRESERVATIONPERGRADE SRPG on SRPG.STOCKRESERVATIONPERGRADE_ID = ST.STOCKRESERVATIONPERGRADE_ID "
			+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID "
			+ "join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID "
			+ "join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
			+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID "
			+ "left outer join REASONCODE RC on RC.REASONCODE_ID = ST.REASONCODE_ID "
			+ "where H.PLANT_ID = ? and H.EXPORTDATE is null "
			+ "order by H.TRANSACTIONDATE, H.HTSFINANCIALSTOCKTRANS_ID";

	/**
	 * Runs once per exported id. It also overwrites the user and timestamp that were set at
	 * collect time.
	 */
	private static final String SQL_SET_EXPORTED = "update HTSFINANCIALSTOCKTRANS set EXPORTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ "where HTSFINANCIALSTOCKTRANS_ID = ?";

	private final Session session;
	/**
	 * Marked transient, so the transaction is not serialized with the object.
	 */
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	public HTSFinancialStockTransactionProcessing(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	/**
	 * Builds a log named after the process and stamped with the plant process's last run. The log
	 * is linked to the job log when one exists (-1 otherwise) and is written to the plant's log
	 * destination.
	 */
	private ScheduledProcessLogFile createLog() throws ServerArchipelException {
		return new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
	}

	/**
	 * Collects the plant's stock transactions with a value; the caller commits.
	 */
	public void runCollectProcess() throws ServerArchipelException {
		ScheduledProcessLogFile log = createLog();
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_COLLECT);
			// The bind order follows the placeholders of SQL_COLLECT: user, timestamp, then plant.
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, plantProcess.getPlant().getID());
			// executeUpdate returns the number of inserted rows, which is logged; it is 0 when
			// everything was already collected.
			int collected = stmt.executeUpdate();
			log.addMessageLinePlusNewLine(collected + " financial stock transactions collected");
		} catch (Exception e) {
			// Failures go to the server exception handler; the statement is closed and the log
			// ended in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			log.end();
		}
	}

	/**
	 * Writes the collected transactions not exported yet to the export file and marks them.
	 */
	public void runExportProcess() throws ServerArchipelException {
		ScheduledProcessLogFile log = createLog();
		try {
			String exportDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "HTSEXPORTDIR");
			// A missing or blank folder setting is logged and ends the run with an exception
			// before any database read.
			if (exportDir == null || exportDir.trim().length() == 0) {
				log.addMessageLinePlusNewLine("System setting HTSEXPORTDIR is not set; nothing exported", 3);
				throw new ServerArchipelException("System setting HTSEXPORTDIR is not set");
			}
			ArrayList<Long> ids = new ArrayList<Long>();
			StringBuilder lines = new StringBuilder();
			// All rows are read and formatted before the file is created, so an empty result
			// creates no file at all.
			readTransactionsToExport(ids, lines);
			if (ids.isEmpty()) {
				log.addMessageLinePlusNewLine("No financial stock transactions to export");
				// Returning here still ends the log, through the outer finally.
				return;
			}
			// The name carries a fourteen-digit stamp down to the second, so runs in different
			// seconds write different files; two runs within the same second would build the same
			// name.
			File file = new File(exportDir.trim(), "HTSStockTransactions_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
			Writer writer = null;
			try {
				// The charset name is derived from the integer setting EXPORTCHARSET through
				// ABSUtil, so the file encoding follows the plant settings.
				String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET"));
				writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
				// The whole buffered content is written in a single call.
				writer.write(lines.toString());
			} catch (Exception e) {
				log.addMessageLinePlusNewLine("File " + file.getPath() + " cannot be written: " + e.getMessage(), 3);
				// A write failure is logged with the file path and then passed to the exception
				// handler.
				ExceptionHandlerServer.handle(e);
			} finally {
				if (writer != null) {
					try {
						// Closing flushes the writer; a failure while closing is only logged.
						writer.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
				}
			}
			// The ids come from the same read as the lines, so the rows written to the file are
			// the ones that get the export date. The commit then makes these markers, and any
			// other pending work on trans, permanent.
			setExported(ids);
			trans.commit();
			log.addMessageLinePlusNewLine(ids.size() + " financial stock transactions exported to " + file.getPath());
		} finally {
			log.end();
		}
	}

	/**
	 * Fills both outputs in step, one id per line, in query order. Dates are printed as yyyyMMdd.
	 * Amounts get four decimals and a dot as the decimal sign whatever the default locale, so 37.5
	 * becomes 37.5000.
	 */
	private void readTransactionsToExport(ArrayList<Long> ids, StringBuilder lines) throws ServerArchipelException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		DecimalFormat amountFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_TO_EXPORT);
			stmt.setLong(1, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
				Date transactionDate = rs.getDate(4);
				lines.append(field(rs.getString(2))).append(SEPARATOR);
				// The document number is read as a long, so a null number prints as 0.
				lines.append(rs.getLong(3)).append(SEPARATOR);
				lines.append(transactionDate == null ? "" : dateFormat.format(transactionDate)).append(SEPARATOR);
				lines.append(field(rs.getString(5))).append(SEPARATOR);
				lines.append(field(rs.getString(6))).append(SEPARATOR);
				long extStockTransTypeID = rs.getLong(7);
				// wasNull tells a missing external type apart from a real 0, so only a missing one
				// prints as empty.
				lines.append(rs.wasNull() ? "" : String.valueOf(extStockTransTypeID)).append(SEPARATOR);
				lines.append(field(rs.getString(8))).append(SEPARATOR);
				lines.append(field(rs.getString(9))).append(SEPARATOR);
				lines.append(field(rs.getString(10))).append(SEPARATOR);
				// The quantity is printed as an int, and a null quantity prints as 0.
				lines.append(rs.getInt(11)).append(SEPARATOR);
				lines.append(amountFormat.format(rs.getDouble(12))).append(SEPARATOR);
				lines.append(amountFormat.format(rs.getDouble(13))).append(CRLF);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Every row of the run gets the same date and timestamp, taken once before the loop; each id
	 * is a separate update on the shared statement.
	 */
	private void setExported(ArrayList<Long> ids) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_SET_EXPORTED);
			Date today = new Date(System.currentTimeMillis());
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Long id : ids) {
				stmt.setDate(1, today);
				stmt.setLong(2, trans.getSysUserID());
				stmt.setTimestamp(3, now);
				stmt.setLong(4, id.longValue());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		// A null value prints as empty. A semicolon becomes a comma and line breaks become spaces,
		// so a value such as A;B with a line break before C comes out as A,B C and cannot split
		// the line.
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
