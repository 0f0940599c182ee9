/*
 * Writes semicolon separated text files for a lean lift or Kardex shuttle into the folder named by
 * the EXPDIRLEANLIFT setting of the session's current plant. exportGarmentPickList reads the open
 * quantities of the given work orders on the caller's transaction and creates or appends to the
 * pick list file, reporting the outcome as an int code. exportProducts reads the stocked products
 * on its own transaction, replaces the products file and throws on any failure. Both find the
 * folder through getExportDirectory, name the file through fileName and hand the collected lines
 * to write, which does all file output.
 */
package obvatia.bl.garment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.apache.log4j.Logger;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Files for a lean lift (or a Kardex shuttle) of the stock room: the products it stores and the
 * garments to pick for work orders, one semicolon separated line each, in the folder that the
 * plant setting EXPDIRLEANLIFT names.
 */
public class LeanLiftProcedures extends MethodObject {

	private static final Logger log = Logger.getLogger(LeanLiftProcedures.class);

	/** File created. */
	public static final int FILE_CREATED = 10;
	/** File existed; lines appended. */
	public static final int FILE_APPENDED = 11;
	/** The export folder does not exist. */
	public static final int INVALID_DIRECTORY = 1;
	/** The file could not be opened. */
	public static final int FILE_NOT_FOUND = 2;
	/** Reading the work orders failed. */
	public static final int ERROR_READING = 3;
	/** Writing the file failed. */
	public static final int ERROR_WRITING = 4;

	private final Session session;

	public LeanLiftProcedures(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Null when the setting of the session's current plant is missing or blank or does not name an
	 * existing directory; callers turn null into INVALID_DIRECTORY or an exception.
	 */
	private File getExportDirectory() throws ServerArchipelException {
		String directory = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRLEANLIFT");
		if (directory == null || directory.trim().equals("")) {
			return null;
		}
		File dir = new File(directory.trim());
		return dir.isDirectory() ? dir : null;
	}

	/**
	 * E.g. base PICKLIST with the Kardex flag set gives KARDEX_PICKLIST.TXT, otherwise
	 * LEANLIFT_PICKLIST.TXT.
	 */
	private static String fileName(String base, boolean hasKARDEXSHUTTLE) {
		return (hasKARDEXSHUTTLE ? "KARDEX_" : "LEANLIFT_") + base + ".TXT";
	}

	/**
	 * The garments still to pick for the work orders: work order number, product code, size
	 * code and quantity. The result code says whether the file was created or appended to, or
	 * why the export failed.
	 */
	public int exportGarmentPickList(Transaction trans, long[] workOrderIDs, boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
		File dir = getExportDirectory();
		if (dir == null) {
			return INVALID_DIRECTORY;
		}
		File file = new File(dir, fileName("PICKLIST", hasKARDEXSHUTTLE));
		// append is decided before anything is written, so a file left by an earlier run is
		// extended instead of replaced, and the result code says which.
		boolean append = file.exists();
		StringBuilder lines = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Open quantity = ordered - cancelled - picked - filled, e.g. 10 - 1 - 3 - 2 = 4.
			// Fully handled lines are left out, and legacy product and size codes are used when
			// set.
			stmt = trans.getConnection().prepareStatement("select WO.WORKORDERNUMBER, coalesce(PR.LEGACYPRODUCTCODE, PR.CODE), coalesce(SZ.LEGACYSIZECODE, SZ.CODE), "
					+ "WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYPICKED - WOL.QUANTITYFILLED "
					+ "from WORKORDER WO, WORKORDERLINE WOL, PRODUCT PR, SIZEDEFINITION SZ where WO.WORKORDER_ID = ? and WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and SZ.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
					+ "and WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYPICKED - WOL.QUANTITYFILLED > 0 order by PR.CODE, SZ.CODE");
			// The statement is prepared once and run per work order, so lines come out grouped in
			// array order and sorted by product and size code within each; an empty array writes
			// empty content.
			for (long workOrderID : workOrderIDs) {
				stmt.setLong(1, workOrderID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					lines.append(rs.getLong(1)).append(';').append(rs.getString(2)).append(';').append(rs.getString(3)).append(';').append(rs.getInt(4)).append("\r\n");
				}
				DbUtils.close(rs);
				// Nulling after close keeps the finally block from closing the same result set
				// again.
				rs = null;
			}
		} catch (Exception ex) {
			log.error("Pick list for the lean lift not read", ex);
			return ERROR_READING;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return write(file, append, lines.toString());
	}

	/**
	 * The products stored in stock rooms: product code, description and the volume units one
	 * piece takes in the lift.
	 */
	public void exportProducts(boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
		File dir = getExportDirectory();
		if (dir == null) {
			// Unlike the pick list, which returns a code, a missing folder is an exception here.
			throw new ServerArchipelException("Export folder for the lean lift (EXPDIRLEANLIFT) not valid");
		}
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder lines = new StringBuilder();
		try {
			// The transaction comes from the TransactionManager for this session and is released
			// in finally.
			trans = TransactionManager.getInstance().getTransaction(session);
			stmt = trans.getConnection().prepareStatement("select coalesce(PR.LEGACYPRODUCTCODE, PR.CODE), (select PRD.DESCRIPTION from PRODUCT_DESC PRD "
					+ "where PRD.PRODUCT_ID = PR.PRODUCT_ID and PRD.LANGUAGE_ID = ?), PR.VOLUMEUNITS from PRODUCT PR "
					+ "where PR.RECORDPASSIVESTOCK = 'Y' and PR.ACTIVE = 'Y' and PR.VOLUMEUNITS > 0 order by PR.CODE");
			// Descriptions are in the session's current language; a product without one gets an
			// empty field.
			stmt.setLong(1, session.getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				lines.append(rs.getString(1)).append(';').append(rs.getString(2) == null ? "" : rs.getString(2)).append(';').append(rs.getInt(3)).append("\r\n");
			}
		} catch (Exception ex) {
			// Failures go to ExceptionHandlerServer; if it returns, the lines collected so far are
			// still written.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// The products file is always overwritten, so FILE_CREATED is the only success.
		int result = write(new File(dir, fileName("PRODUCTS", hasKARDEXSHUTTLE)), false, lines.toString());
		if (result != FILE_CREATED) {
			throw new ServerArchipelException("Products for the lean lift not written (" + result + ")");
		}
	}

	/**
	 * Writes content in ISO-8859-1, appending or overwriting. Only a failure to open maps to
	 * FILE_NOT_FOUND; any other failure, including an unknown encoding, maps to ERROR_WRITING.
	 */
	private int write(File file, boolean append, String content) {
		Writer writer = null;
		try {
			try {
				writer = new OutputStreamWriter(new FileOutputStream(file, append), "ISO-8859-1");
			} catch (java.io.FileNotFoundException e) {
				log.error("Lean lift file " + file + " not opened", e);
				return FILE_NOT_FOUND;
			}
			writer.write(content);
			// The code is fixed before the close in finally, and a failure while closing is only
			// logged.
			return append ? FILE_APPENDED : FILE_CREATED;
		} catch (Exception ex) {
			log.error("Lean lift file " + file + " not written", ex);
			return ERROR_WRITING;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					log.error("Lean lift file " + file + " not closed", e);
				}
			}
		}
	}
}
