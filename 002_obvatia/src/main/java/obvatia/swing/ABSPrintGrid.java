/*
 * Exports a JTable as semicolon-separated text: header rows first, then a line of column names,
 * then one line per row. Values are read through the JTable, so columns come in their on-screen
 * order and rows in their view order, and csv escapes each one. The static report and template
 * paths are shared by the whole process and are only stored and returned here.
 */
package obvatia.swing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JTable;

/**
 * Writes the rows of a table as shown (visible columns in their order) with the header lines of the
 * screen: as a CSV file, for export. The folders of the user's reports and of the templates are set at
 * the start of the client.
 */
public class ABSPrintGrid {

	private static String pathReports;

	private static String pathTemplate;

	protected JTable table;

	protected ArrayList<ABSPrintGridHeaderRow> header;

	public ABSPrintGrid(JTable table, ArrayList<ABSPrintGridHeaderRow> header) {
		this.table = table;
		// A null header list becomes empty, so writeCsv then starts directly with the column
		// names.
		this.header = header == null ? new ArrayList<ABSPrintGridHeaderRow>() : header;
	}

	public static void setPathReports(String path) {
		pathReports = path;
	}

	public static String getPathReports() {
		return pathReports;
	}

	public static void setPathTemplate(String path) {
		pathTemplate = path;
	}

	public static String getPathTemplate() {
		return pathTemplate;
	}

	/**
	 * Writes the header lines, the column names and the rows, separated by semicolons.
	 */
	public void writeCsv(File file) throws IOException {
		// The file is replaced and written as UTF-8.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			for (int i = 0; i < this.header.size(); i++) {
				ABSPrintGridHeaderRow row = this.header.get(i);
				w.write(csv(row.getLabel()) + ";" + csv(row.getValueText()) + "\n");
			}
			int columns = this.table.getColumnCount();
			for (int c = 0; c < columns; c++) {
				w.write((c > 0 ? ";" : "") + csv(String.valueOf(this.table.getColumnName(c))));
			}
			w.write("\n");
			for (int r = 0; r < this.table.getRowCount(); r++) {
				// Dummy rows of a JABSTable are left out.
				if (this.table instanceof JABSTable && ((JABSTable) this.table).isDummyRow(r)) {
					continue;
				}
				for (int c = 0; c < columns; c++) {
					Object v = this.table.getValueAt(r, c);
					w.write((c > 0 ? ";" : "") + csv(v == null ? "" : v.toString()));
				}
				w.write("\n");
			}
		}
	}

	private static String csv(String s) {
		// A null text becomes an empty field.
		if (s == null) {
			return "";
		}
		// A value holding ';', '"' or a line feed is quoted with inner quotes doubled: 12;5
		// becomes "12;5" and 5" becomes "5""".
		if (s.indexOf(';') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0) {
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}
}
