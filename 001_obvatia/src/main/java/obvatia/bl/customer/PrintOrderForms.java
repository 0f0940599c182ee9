/*
 * Builds order forms for the given route controls and writes them as one file for a printer to
 * pick up. printASCII and printXML both ask the customer DAL for the customers of each route
 * control and load each customer's number and name. They collect the text and pass it to write.
 * write takes the directory from the TEXTPRINTDIR setting of the plant of the session's current
 * business unit and names the file by the current time. No file is written when no customer
 * qualifies.
 */
package obvatia.bl.customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Prints the order forms of route controls on the server, for the customers that order by order
 * form (communication method ORDER) at the stops of the route controls: as plain ASCII forms
 * (separated by a form feed) or as an XML document for the printer given, in a file in the
 * directory of system setting TEXTPRINTDIR, from where the printer takes it.
 */
public class PrintOrderForms extends MethodObject {

	private static final Logger logger = Logger.getLogger(PrintOrderForms.class);

	/**
	 * Windows line ends in both formats.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * Placed between forms, never before the first, so the file does not start with an empty page.
	 */
	private static final String FORM_FEED = "\f";

	private final Session session;

	private transient IPDCustomer pdCustomer;

	public PrintOrderForms(Session session) {
		super();
		this.session = session;
	}

	/** One order form a customer of the route controls, in ASCII. */
	public void printASCII(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
		// All route controls go into one buffer, so one call produces a single file.
		StringBuilder sb = new StringBuilder();
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		for (Iterator it = routeControls.iterator(); it.hasNext();) {
			RouteControl rc = (RouteControl) it.next();
			for (Iterator itc = pdCustomer.getCustomersToPrintOrderForm(trans, rc).iterator(); itc.hasNext();) {
				Customer stopCustomer = (Customer) itc.next();
				// The stop customer supplies the route name and ILN number; the number and name
				// come from a second lookup by the same ID.
				Customer customer = pdCustomer.getCustomerMinimalInfo(trans, stopCustomer.getID());
				if (sb.length() > 0) {
					sb.append(FORM_FEED);
				}
				sb.append("ORDER FORM").append(CRLF);
				sb.append("Route: ").append(stopCustomer.getExtraname1()).append(CRLF);
				// A route control without a driving date prints an empty delivery date.
				sb.append("Delivery date: ").append(rc.getDrivingDate() == null ? "" : dateFormat.format(rc.getDrivingDate())).append(CRLF);
				sb.append("Customer: ").append(customer.getNumber()).append(' ').append(customer.getName()).append(CRLF);
				// The delivery point line appears only for an ILN number above 0.
				if (stopCustomer.getIlnNumber() > 0) {
					sb.append("Delivery point: ").append(stopCustomer.getIlnNumber()).append(CRLF);
				}
			}
		}
		// The US-ASCII writer replaces characters outside ASCII, such as accented letters in
		// names, with '?'.
		write(sb, "TXT", "US-ASCII");
	}

	/** The order forms of the customers of the route controls as one XML document for the printer. */
	public void printXML(Transaction trans, ArrayList routeControls, String printerLocation) throws ServerArchipelException {
		StringBuilder forms = new StringBuilder();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		for (Iterator it = routeControls.iterator(); it.hasNext();) {
			RouteControl rc = (RouteControl) it.next();
			for (Iterator itc = pdCustomer.getCustomersToPrintOrderForm(trans, rc).iterator(); itc.hasNext();) {
				Customer stopCustomer = (Customer) itc.next();
				Customer customer = pdCustomer.getCustomerMinimalInfo(trans, stopCustomer.getID());
				// Every text attribute goes through xml(); the numbers need no escaping.
				// deliveryPoint is written even when it is 0.
				forms.append("  <orderForm route=\"").append(xml(stopCustomer.getExtraname1())).append("\" deliveryDate=\"")
						.append(rc.getDrivingDate() == null ? "" : dateFormat.format(rc.getDrivingDate())).append("\" customerNumber=\"")
						.append(customer.getNumber()).append("\" customerName=\"").append(xml(customer.getName())).append("\" deliveryPoint=\"")
						.append(stopCustomer.getIlnNumber()).append("\"/>").append(CRLF);
			}
		}
		// Checked before the wrapper is added, because write's own empty check would never see an
		// empty document once the header is in.
		if (forms.length() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(CRLF);
		sb.append("<orderForms printer=\"").append(xml(printerLocation)).append("\">").append(CRLF).append(forms).append("</orderForms>").append(CRLF);
		write(sb, "XML", "UTF-8");
	}

	/**
	 * Escapes '&' first so the entities added afterwards are not escaped twice; e.g. a&<b gives
	 * a&amp;&lt;b. Null becomes an empty string. Apostrophes are kept, which is enough inside the
	 * double-quoted attributes used here.
	 */
	private static String xml(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void write(StringBuilder sb, String extension, String encoding) throws ServerArchipelException {
		if (sb.length() == 0) {
			return;
		}
		// The directory is read on every call, so a changed setting takes effect at the next
		// print.
		String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
		if (dir == null || dir.trim().length() == 0) {
			throw new ServerArchipelException("System setting TEXTPRINTDIR is not set; the order forms cannot be printed");
		}
		// Named by the time to the millisecond plus the extension TXT or XML.
		File file = new File(dir.trim(), "ORDERFORM_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + "." + extension);
		// try-with-resources closes the stream even when writing fails.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding)) {
			writer.write(sb.toString());
		} catch (Exception e) {
			// Any failure, including a missing directory or an unsupported encoding, becomes a
			// ServerArchipelException with the path and the cause's message.
			throw new ServerArchipelException("The order forms cannot be written to " + file.getPath(), e.getMessage());
		}
		logger.info("Order forms printed to " + file.getPath());
	}
}
