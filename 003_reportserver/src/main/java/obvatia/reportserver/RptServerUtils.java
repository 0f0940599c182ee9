/*
 * Static helper that turns a report reference into its bare file name.
 */
package obvatia.reportserver;

public class RptServerUtils {

	/**
	 * The report's file name from a request's "report" value, which may come as a path or a "file:" URL,
	 * e.g. "file:C:/reports/STANDARD/Invoice.rpt" gives "Invoice.rpt".
	 */
	public static String extractRptName(String report) {
		if (report == null)
			return null;
		String name = report.trim();
		// The check ignores case, so "FILE:" is stripped as well.
		if (name.toLowerCase().startsWith("file:"))
			name = name.substring(5);
		// Cuts after whichever of / or \ comes last. When there is neither, the index is -1, so
		// the whole name is returned.
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}
}
