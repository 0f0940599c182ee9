/*
 * Writes the delivery scans of one packing note as a semicolon separated text file. The caller
 * sets the packing note id, and optionally a progress listener, before calling export with an open
 * transaction. export runs one query and writes one line per scanned unique item in primary id
 * order. Afterwards it logs the file path and passes it to the listener.
 */
package obvatia.bl.garment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports the items delivered on a packing note as LCT transactions (module LCTTRANSACTIONS): one
 * line per delivered unique item, in a file of its own per packing note in the directory of
 * system setting CSVEXPORTDIR.
 */
public class ExportLCTTransactions extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportLCTTransactions.class);

	private static final String CRLF = "\r\n";
	private static final String SEPARATOR = ";";

	/**
	 * Customer, product and size are outer joins, so a scan without them still gives a line with
	 * empty or zero fields; the scan's packing note and unique item must exist.
	 */
	private static final String SQL_DELIVERED_ITEMS = "select PN.NOTENUMBER, PN.DELIVERYDATE, C.CUSTOMERNUMBER, C.SEARCHNAME, UI.PRIMARYID, P.CODE, SD.CODE, DS.SCANTIMESTAMP"
			+ " from DELIVERYSCAN DS"
			+ " join PACKINGNOTE PN on PN.PACKINGNOTE_ID = DS.PACKINGNOTE_ID"
			+ " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID"
			+ " left outer join CUSTOMER C on C.CUSTOMER_ID = DS.CUSTOMER_LINK_ID"
			+ " left outer join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
			+ " left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
			+ " where DS.PACKINGNOTE_ID = ?"
			+ " order by UI.PRIMARYID";

	private final Session session;
	/**
	 * Stays -1 until setPackingNoteIDToExport is called; export binds whatever value is here.
	 */
	private long packingNoteIDToExport = -1L;
	private ProxyCallbackProgressListener proxyPL;

	public ExportLCTTransactions(Session session) {
		super();
		this.session = session;
	}

	public void setPackingNoteIDToExport(long packingNoteIDToExport) {
		this.packingNoteIDToExport = packingNoteIDToExport;
	}

	public void setProxyPL(ProxyCallbackProgressListener proxyPL) {
		this.proxyPL = proxyPL;
	}

	/**
	 * Writes the transactions of the packing note set with setPackingNoteIDToExport; a note
	 * without delivered items gives no file.
	 */
	public void export(Transaction trans) throws ServerArchipelException {
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Writer writer = null;
		File file = null;
		int lines = 0;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_DELIVERED_ITEMS);
			stmt.setLong(1, packingNoteIDToExport);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long noteNumber = rs.getLong(1);
				// The file is opened on the first row, so a note without scans leaves file null
				// and nothing is created, logged or reported. The first row's note number goes
				// into the name, and the millisecond timestamp gives repeated exports of one note
				// different names.
				if (writer == null) {
					String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET"));
					String exportDirectory = AppServer.getInstance().getStringSettingValue(plant, "CSVEXPORTDIR");
					file = new File(exportDirectory, "LCT_" + noteNumber + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
					writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
				}
				java.sql.Date deliveryDate = rs.getDate(2);
				java.sql.Timestamp scanTimestamp = rs.getTimestamp(8);
				// Eight fields, e.g. "5012;<yyyyMMdd>;<customer number>;<search name>;<primary
				// id>;<product>;<size>;<yyyyMMddHHmmss>", ended by CRLF.
				StringBuilder line = new StringBuilder();
				line.append(noteNumber).append(SEPARATOR);
				line.append(deliveryDate == null ? "" : dateFormat.format(deliveryDate)).append(SEPARATOR);
				// getLong gives 0 when the outer join found no customer, while the text fields
				// become empty through nvl.
				line.append(rs.getLong(3)).append(SEPARATOR);
				line.append(nvl(rs.getString(4))).append(SEPARATOR);
				line.append(nvl(rs.getString(5))).append(SEPARATOR);
				line.append(nvl(rs.getString(6))).append(SEPARATOR);
				line.append(nvl(rs.getString(7))).append(SEPARATOR);
				line.append(scanTimestamp == null ? "" : timeFormat.format(scanTimestamp));
				line.append(CRLF);
				writer.write(line.toString());
				lines++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed first, and the writer is closed even after a
			// failed row, so lines already written stay in the file.
			DbUtils.close(rs, stmt);
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		// Runs only once a file exists; the count covers the lines written before any failure.
		if (file != null) {
			logger.info(lines + " LCT transactions exported to " + file.getPath());
			if (proxyPL != null) {
				proxyPL.setMessage(file.getPath());
			}
		}
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}
}
