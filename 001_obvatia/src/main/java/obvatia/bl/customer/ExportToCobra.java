/*
 * createExportFile reads the plant settings through AppServer, fetches the customers from
 * pdCustomer in one query and writes them through a single writer, which a finally block closes.
 * Each record goes through field, date and appendAddress, which keep every line at sixteen
 * semicolon-separated columns ending in CRLF.
 */
package obvatia.bl.customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled export of customers to the CRM system Cobra (process 54): the customers of the
 * clusters whose code lies between the plant settings COBRACLUSTERFROM and COBRACLUSTERTO are
 * written, one line each, into the file Cobra_<timestamp>.csv in the folder of the plant setting
 * COBRAEXPORTDIR: debtor number and name, the debtor's invoice address, customer number and name,
 * visit address, phone and fax number, active dates and market segment.
 */
public class ExportToCobra extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportToCobra.class);

	private static final String SEPARATOR = ";";
	private static final String CRLF = "\r\n";

	private final Plant plant;

	/**
	 * Source of the customer query; transient, so it is not written when the object is serialized.
	 */
	private transient PDCustomer pdCustomer;

	public ExportToCobra(Plant plant) {
		super();
		this.plant = plant;
	}

	public void createExportFile(Transaction trans) throws ServerArchipelException {
		AppServer appServer = AppServer.getInstance();
		String exportDir = appServer.getStringSettingValue(plant, "COBRAEXPORTDIR");
		// A missing or blank folder stops the run before any query.
		if (exportDir == null || exportDir.trim().length() == 0) {
			throw new ServerArchipelException("System setting COBRAEXPORTDIR is not set");
		}
		String minClusterCode = appServer.getStringSettingValue(plant, "COBRACLUSTERFROM");
		String maxClusterCode = appServer.getStringSettingValue(plant, "COBRACLUSTERTO");
		// Null cluster settings are passed as empty strings, so the query never receives null.
		ArrayList customers = pdCustomer.getCustomerForCobraExport(trans, minClusterCode == null ? "" : minClusterCode,
				maxClusterCode == null ? "" : maxClusterCode, plant.getLanguage());

		// yyyyMMdd for the active and inactive dates; the file name below uses its own format down
		// to the second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		File file = new File(exportDir.trim(), "Cobra_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		Writer writer = null;
		try {
			// The character set comes from the plant setting EXPORTCHARSET, mapped by ABSUtil.
			String charsetName = ABSUtil.getCharsetForSystemSetting(appServer.getIntSettingValue(plant, "EXPORTCHARSET"));
			writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
			for (int i = 0; i < customers.size(); i++) {
				Customer cust = (Customer) customers.get(i);
				StringBuilder line = new StringBuilder();
				// Debtor and market segment must not be null, or building the line throws and the
				// catch below takes over; numbers go in without field, as they hold no separators.
				line.append(cust.getDebtor().getNumber()).append(SEPARATOR);
				line.append(field(cust.getDebtor().getName())).append(SEPARATOR);
				appendAddress(line, cust.getDebtor().getInvoiceAddress());
				line.append(cust.getNumber()).append(SEPARATOR);
				line.append(field(cust.getName())).append(SEPARATOR);
				appendAddress(line, cust.getVisitAddress());
				line.append(field(cust.getPhoneNo())).append(SEPARATOR);
				line.append(field(cust.getFaxNo())).append(SEPARATOR);
				line.append(date(dateFormat, cust.getDateActive())).append(SEPARATOR);
				line.append(date(dateFormat, cust.getDateInactive())).append(SEPARATOR);
				line.append(field(cust.getMarketSegment().getCode())).append(SEPARATOR);
				DescriptionObject segmentDescription = cust.getMarketSegment().getDescription(plant.getLanguage());
				// The segment description is in the plant's language; without one the last column
				// is empty, and no separator follows it.
				line.append(field(segmentDescription == null ? null : segmentDescription.getDescription()));
				line.append(CRLF);
				writer.write(line.toString());
			}
		} catch (Exception e) {
			// Any failure, including one while opening the file, goes to
			// ExceptionHandlerServer.handle; lines written before it stay in the file.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing flushes the buffered lines; writer is null when the stream could not be
			// opened.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		// Reports the number of customers fetched.
		logger.info(customers.size() + " customers exported to Cobra in " + file.getPath());
	}

	/** Street, zip code and city of the address; three empty fields without one. */
	private static void appendAddress(StringBuilder line, Address address) {
		// Without an address three empty columns are still written, so later columns keep their
		// position.
		line.append(field(address == null ? null : address.getStreet())).append(SEPARATOR);
		line.append(field(address == null ? null : address.getZipCode())).append(SEPARATOR);
		line.append(field(address == null ? null : address.getCity())).append(SEPARATOR);
	}

	private static String date(SimpleDateFormat format, Date date) {
		return date == null ? "" : format.format(date);
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		// Example: "A;B" followed by a line break and "C" becomes "A,B C"; null becomes an empty
		// column.
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
