/*
 * doImport lists the matching files of the plant's import directory and splits each line into
 * eight fields. It hands them to importLine, which resolves the numbers and codes to keys with one
 * query and then replaces the variations through pdDeliveryVariations. All files share the
 * caller's transaction. An unreadable or unmatched line costs only a warning. A database or reader
 * exception ends doImport, and the current file is then neither committed here nor renamed.
 */
package obvatia.bl.delivery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryVariations;

/**
 * Imports the orders of TVNO: every file (*.TXT, *.CSV) in the directory of system setting
 * TVNOIMPORTDIR of the plant holds one order line a line, "customer number;department
 * number;distribution point number;delivery date (yyyyMMdd);product code;size code;finishing
 * method code;quantity". An order replaces the unprocessed variations of the distribution point's
 * product (see IPDDeliveryVariations.updateForImportOrdersTVNO) by a variation of the quantity on
 * the delivery date. Lines that cannot be read or matched are logged and skipped; each file is
 * committed and renamed to end in .DONE.
 */
public class ImportOrdersTVNO extends MethodObject {

	private static final Logger logger = Logger.getLogger(ImportOrdersTVNO.class);

	/** Origin of the variations orders make. */
	private static final int ORIGIN_ORDER = 6;

	/**
	 * Parameters 1 to 3 are the codes and 4 to 6 are the numbers. A code that matches nothing
	 * makes its scalar subquery SQL null, which getLong reads as 0. When a size or finishing
	 * method code occurs more than once, the lowest key is taken.
	 */
	private static final String KEYS = "select DP.DISTRIBUTIONPOINT_ID, "
			+ "(select P.PRODUCT_ID from PRODUCT P where P.CODE = ?), "
			+ "(select min(SD.SIZEDEFINITION_ID) from SIZEDEFINITION SD where SD.CODE = ?), "
			+ "(select min(FM.FINISHINGMETHOD_ID) from FINISHINGMETHOD FM where FM.CODE = ?) "
			+ "from CUSTOMER C join DEPARTMENT D on D.CUSTOMER_ID = C.CUSTOMER_ID "
			+ "join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
			+ "where C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?";

	private final Session session;
	private final Transaction trans;
	private final Plant plant;

	private IPDDeliveryVariations pdDeliveryVariations;

	public ImportOrdersTVNO(Session session, Transaction trans, Plant plant) {
		super();
		this.session = session;
		this.trans = trans;
		this.plant = plant;
	}

	public void doImport() throws Exception {
		String dir = AppServer.getInstance().getStringSettingValue(plant, "TVNOIMPORTDIR");
		// Case is ignored, so a.txt and B.CSV are both read. A processed file ends in .DONE and is
		// therefore not read again.
		File[] files = new File(dir).listFiles((d, name) -> name.toUpperCase().endsWith(".TXT") || name.toUpperCase().endsWith(".CSV"));
		// Null when the directory does not exist or cannot be listed; then there is nothing to
		// import.
		if (files == null) {
			return;
		}
		// Pathname order: a.csv is read and committed before b.csv.
		Arrays.sort(files);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Not lenient: month 13, or day 31 of a 30-day month, is a ParseException instead of
		// rolling over into the next month.
		dateFormat.setLenient(false);
		for (File file : files) {
			int imported = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				// Blank lines are counted too, so the warnings give the file's own line numbers.
				int lineNumber = 0;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					if (line.trim().length() == 0) {
						continue;
					}
					try {
						// The -1 limit keeps trailing empty fields. With fewer than eight fields,
						// f[3] or f[7] throws ArrayIndexOutOfBoundsException, which is caught
						// below. Fields after the eighth are ignored.
						String[] f = line.split(";", -1);
						Date deliveryDate = new Date(dateFormat.parse(f[3].trim()).getTime());
						int quantity = Integer.parseInt(f[7].trim());
						// Every field is parsed before importLine runs, so a malformed line never
						// reaches the database. parseInt accepts a sign, so the quantity may be
						// zero or negative.
						if (importLine(Long.parseLong(f[0].trim()), Long.parseLong(f[1].trim()), Long.parseLong(f[2].trim()), deliveryDate, f[4].trim(),
								f[5].trim(), f[6].trim(), quantity)) {
							imported++;
						} else {
							logger.warn(file.getName() + " line " + lineNumber + ": no such distribution point, product, size or finishing method: " + line);
						}
					} catch (java.text.ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
						logger.warn(file.getName() + " line " + lineNumber + " cannot be read: " + line);
					}
				}
			} finally {
				reader.close();
			}
			// Committed per file, so earlier files stay committed when a later one fails.
			trans.commit();
			file.renameTo(new File(file.getPath() + ".DONE"));
			logger.info(imported + " TVNO order lines imported from " + file.getPath());
		}
	}

	/**
	 * Stores the order line; false when its distribution point, product, size or finishing method
	 * is not found.
	 */
	private boolean importLine(long customerNumber, long departmentNumber, long distributionPointNumber, Date deliveryDate, String productCode,
			String sizeCode, String finishingMethodCode, int quantity) throws Exception {
		long dpID, productID, sizeID, finishingMethodID;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(KEYS);
			stmt.setString(1, productCode);
			stmt.setString(2, sizeCode);
			stmt.setString(3, finishingMethodCode);
			stmt.setLong(4, customerNumber);
			stmt.setLong(5, departmentNumber);
			stmt.setLong(6, distributionPointNumber);
			rs = stmt.executeQuery();
			// No row means the three numbers match no distribution point. When several rows match,
			// only the first is used.
			if (!rs.next()) {
				return false;
			}
			dpID = rs.getLong(1);
			productID = rs.getLong(2);
			sizeID = rs.getLong(3);
			finishingMethodID = rs.getLong(4);
			// Catches the codes that matched nothing, which read as 0.
			if (productID <= 0 || sizeID <= 0 || finishingMethodID <= 0) {
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Runs before create, so the new unprocessed variation is not among those this call
		// replaces.
		pdDeliveryVariations.updateForImportOrdersTVNO(trans, dpID, productID, sizeID, finishingMethodID);
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(dpID));
		dv.setProduct(new Product(productID));
		dv.setSizeDefinition(new SizeDefinition(sizeID));
		dv.setFinishingMethod(new FinishingMethod(finishingMethodID));
		dv.setDeliveryDate(deliveryDate);
		dv.setAmount(quantity);
		dv.setOrigin(ORIGIN_ORDER);
		dv.setProcessed(false);
		// The session's user when it has a profile, otherwise the transaction's user ID.
		dv.setSystemUserID(session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : trans.getSysUserID());
		dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
		pdDeliveryVariations.create(trans, dv);
		return true;
	}
}
