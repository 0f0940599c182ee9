/*
 * run reads the directory setting and then works in three steps on the caller's transaction.
 * First, one query builds every CSV line in memory together with the matching note IDs. Second,
 * the file is written in one go. Third, only after a successful write, the notes get today's
 * EXPORTDATE and the transaction is committed. field cleans each text value so that the separator
 * and line ends cannot break the line layout, and every early stop ends the log before returning.
 */
package obvatia.bl.applicationaccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled export of the plant's shipments to the parcel carrier Itella: the processed
 * delivery notes (status PN/30) with a parcel trace code that were not exported yet are written,
 * one line each, into a file Itella_<timestamp>.csv in the plant's CSVEXPORTDIR (trace code,
 * note number, delivery date, customer number and name, delivery address, colli) and get their
 * export date.
 */
public class ProcessExportToItella extends MethodObject {

	/**
	 * This is the column separator of each line, and field replaces it inside values.
	 */
	private static final String SEPARATOR = ";";

	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	private transient IPDPackingNote pdPackingNote;

	public ProcessExportToItella(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public Session getSession() {
		return session;
	}

	public void run() throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		// With no directory there is no query and no file.
		String exportDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "CSVEXPORTDIR");
		if (exportDir == null || exportDir.trim().length() == 0) {
			log.addMessageLinePlusNewLine("System setting CSVEXPORTDIR is not set; nothing exported to Itella", 3);
			log.end();
			return;
		}
		ArrayList<Long> exportedIDs = new ArrayList<Long>();
		StringBuilder lines = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The address is the delivery point's delivery address when the note has one, else the
			// customer's visit address; the outer joins keep notes without any address, and their
			// street, zip code and city then come out empty.
			stmt = trans.getConnection().prepareStatement("select pn.PACKINGNOTE_ID, pn.PARCELTRACECODE, pn.NOTENUMBER, pn.DELIVERYDATE, c.CUSTOMERNUMBER, c.NAME, "
					+ "a.STREET, a.ZIPCODE, a.CITY, pn.NUMBEROFCOLLI "
					+ "from PACKINGNOTE pn join STATUS st on pn.STATUS_ID = st.STATUS_ID "
					+ "join BUSINESSUNIT bu on pn.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID "
					+ "join DISTRIBUTIONPOINT dip on pn.DISTRIBUTIONPOINT_ID = dip.DISTRIBUTIONPOINT_ID "
					+ "join DEPARTMENT d on dip.DEPARTMENT_ID = d.DEPARTMENT_ID join CUSTOMER c on d.CUSTOMER_ID = c.CUSTOMER_ID "
					+ "left outer join DELIVERYPOINT dp on pn.DELIVERYPOINT_ID = dp.DELIVERYPOINT_ID "
					+ "left outer join ADDRESS a on a.ADDRESS_ID = nvl(dp.DELIVERYADDRESS_ID, c.VISITADDRESS_ID) "
					+ "where bu.PLANT_ID = ? and st.STATUSTYPE = 'PN' and st.CODE = '30' and pn.PARCELTRACECODE is not null and pn.EXPORTDATE is null "
					+ "order by pn.NOTENUMBER");
			stmt.setLong(1, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			// exportedIDs and the lines grow in step, one entry per row, so the IDs updated later
			// are exactly those written to the file.
			while (rs.next()) {
				exportedIDs.add(Long.valueOf(rs.getLong(1)));
				Date deliveryDate = rs.getDate(4);
				// The column order is trace code, note number, delivery date as yyyyMMdd (empty
				// when null), customer number, name, street, zip code, city and colli; numeric
				// columns read as 0 when null, and every line ends with CRLF.
				lines.append(field(rs.getString(2))).append(SEPARATOR).append(rs.getLong(3)).append(SEPARATOR)
						.append(deliveryDate == null ? "" : dateFormat.format(deliveryDate)).append(SEPARATOR).append(rs.getLong(5)).append(SEPARATOR)
						.append(field(rs.getString(6))).append(SEPARATOR).append(field(rs.getString(7))).append(SEPARATOR).append(field(rs.getString(8)))
						.append(SEPARATOR).append(field(rs.getString(9))).append(SEPARATOR).append(rs.getInt(10)).append("\r\n");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// With no rows, no empty file is made.
		if (exportedIDs.isEmpty()) {
			log.addMessageLinePlusNewLine("No shipments to export to Itella");
			log.end();
			return;
		}
		// The name carries the run time to the second, so successive runs write separate files.
		File file = new File(exportDir.trim(), "Itella_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		// The text is written as UTF-8, and try-with-resources closes the writer on success and on
		// failure.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(lines.toString());
		} catch (Exception e) {
			log.addMessageLinePlusNewLine("File " + file.getPath() + " cannot be written: " + e.getMessage(), 3);
			log.end();
			ExceptionHandlerServer.handle(e);
			// Returning before the updates leaves EXPORTDATE null, so the same notes are selected
			// again on the next run.
			return;
		}
		// One date serves all notes of this file, and the updates are committed together after the
		// loop.
		Date today = new Date(System.currentTimeMillis());
		for (Long id : exportedIDs) {
			pdPackingNote.updateColumn(trans, "PACKINGNOTE", "EXPORTDATE", id.longValue(), today);
		}
		trans.commit();
		log.addMessageLinePlusNewLine(exportedIDs.size() + " shipments exported to " + file.getPath());
		log.end();
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		// Example: 'Main St; 5' followed by a line break and 'B' becomes 'Main St, 5 B', and null
		// becomes an empty field.
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
