/*
 * Reads the lines of one purchase order of a plant with a single query and buffers them as
 * semicolon-separated text. The text goes into a timestamped UTF-8 .csv file in the plant's
 * KARDEXEXPORTDIR. The order's EXPORTDATE is then set to today, and the transaction given to the
 * constructor is committed. An unset directory setting raises an exception before anything is
 * read. An order with no lines returns 0 without a file, update or commit.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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


/**
 * Announces a purchase order to the Kardex shuttle (automated stock) of a plant: its lines
 * (purchase order number, product code, size code, quantity ordered) are written into a file
 * KardexPO_<number>_<timestamp>.csv in the plant's KARDEXEXPORTDIR, and the order gets its export
 * date.
 */
public class ExportPOKardexShuttle extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportPOKardexShuttle.class);

	private static final String SEPARATOR = ";";

	private final Session session;
	private final transient Transaction trans;
	private final Plant plant;

	public ExportPOKardexShuttle(Session session, Transaction trans, Plant plant) {
		super();
		this.session = session;
		this.trans = trans;
		this.plant = plant;
	}

	/**
	 * Exports the lines of the purchase order with the number (of a business unit of the plant);
	 * returns the number of lines exported.
	 */
	public long exportPurchaseOrders(Plant plant, long purchaseOrderNo) throws ServerArchipelException {
		// Unlike the invoice exports, a missing or blank directory setting is an error here and is
		// thrown as ServerArchipelException.
		String exportDir = AppServer.getInstance().getStringSettingValue(plant, "KARDEXEXPORTDIR");
		if (exportDir == null || exportDir.trim().length() == 0)
			throw new ServerArchipelException("System setting KARDEXEXPORTDIR is not set", "");
		StringBuilder lines = new StringBuilder();
		// headerID keeps the order's header ID from the rows for the later update; it stays -1
		// only when no row was read, and the method then returns before using it.
		long headerID = -1L;
		long count = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Lines are matched by order number and by the plant of the order's business unit, in
			// line ID order. Product and size are left joined, so a line lacking them gets empty
			// code fields through field().
			stmt = trans.getConnection().prepareStatement("select POH.PURCHASEORDERHEADER_ID, P.CODE, SD.CODE, POL.QUANTITYORDERED"
					+ " from PURCHASEORDERHEADER POH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = POH.BUSINESSUNIT_ID"
					+ " join PURCHASEORDERLINE POL on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID"
					+ " left outer join PRODUCT P on P.PRODUCT_ID = POL.PRODUCT_LINK_ID"
					+ " left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID"
					+ " where POH.PURCHASEORDERNUMBER = ? and BU.PLANT_ID = ? order by POL.PURCHASEORDERLINE_ID");
			stmt.setLong(1, purchaseOrderNo);
			stmt.setLong(2, plant.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				headerID = rs.getLong(1);
				lines.append(purchaseOrderNo).append(SEPARATOR).append(field(rs.getString(2))).append(SEPARATOR).append(field(rs.getString(3)))
						.append(SEPARATOR).append(rs.getInt(4)).append("\r\n");
				count++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Without lines there is nothing to announce: no file, no EXPORTDATE and no commit.
		if (count == 0)
			return 0;
		// The order number in the name keeps files of different orders apart, and the timestamp
		// separates repeated exports of the same order.
		File file = new File(exportDir.trim(), "KardexPO_" + purchaseOrderNo + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(lines.toString());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		try {
			// stmt is reused after the first statement was closed; it now holds the update that
			// dates the single header found above.
			stmt = trans.getConnection().prepareStatement("update PURCHASEORDERHEADER set EXPORTDATE = ? where PURCHASEORDERHEADER_ID = ?");
			// The export date is the current day as a java.sql.Date.
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(2, headerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// The commit happens inside this method, so the transaction passed to the constructor is
		// committed by the export itself.
		trans.commit();
		logger.info(count + " purchase order lines exported to " + file.getPath());
		return count;
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		// Semicolons in codes become commas and line breaks become spaces, e.g. "A;B" is written
		// as "A,B", so each line keeps exactly four fields; null gives an empty field.
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
