/*
 * Stand-in for the report engine (outside code that no registry serves). The real engine is a report
 * designer's renderer; it is not rebuilt here. This stand-in reads a plain report definition, binds the
 * request's prompts into the definition's statement, runs it on the connection the report server gives it
 * (and so for each subreport), and writes the rows as pages of plain text: that is the "page data" and the
 * export file the report server asks for, whatever the export format's name.
 *
 * A report file is a properties file:
 *   sql=<the statement; a prompt is written {?Name} and bound as a parameter>
 *   prompt.<n>=<Name>,<value type>                  (6 number, 9 date, 10 time, 11 string, 15 date-time)
 *   element.<n>=database,<TABLE.COLUMN>,<value type> a column shown in the details
 *   element.<n>=formula,<Name>,<value type>,<formula> a formula (kept, not evaluated)
 *   element.<n>=special,<Name>,<special type>        0 print date, 1 print time
 *   text.<n>=<label>                                 a label of the page header
 *   group.<n>=<TABLE.COLUMN>                         a group over that column
 *   subreport.<n>=<file name beside this report>
 */
package com.inet.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine {

	private static final Pattern PROMPT = Pattern.compile("\\{\\?([^}]+)\\}");

	private final String exportFormat;
	private File reportFile;
	private String sql;
	private final Fields fields = new Fields();
	private final List<Section> sections = new ArrayList<Section>();
	private final List<Group> groups = new ArrayList<Group>();
	private final List<Engine> subReports = new ArrayList<Engine>();
	private final ReportProperties reportProperties = new ReportProperties();
	private Connection connection;
	private boolean connectionCloseOnFinishing;
	private Locale locale = Locale.getDefault();
	private Date printDate;
	private boolean finish;
	private int recordCount;
	private final List<byte[]> pages = new ArrayList<byte[]>();

	public Engine(String exportFormat) {
		this.exportFormat = exportFormat;
	}

	/**
	 * Returns a fixed text in this stub, whereas the real engine's getVersion returns the engine's
	 * version.
	 */
	public static String getVersion() {
		return "stand-in";
	}

	/** Reads the report definition; a leading "file:" is taken as a plain path. */
	public void setReportFile(String path) throws ReportException {
		if (path == null)
			throw new ReportException("No report file");
		File file = new File(path.startsWith("file:") ? path.substring(5) : path);
		Properties def = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			def.load(in);
		} catch (IOException e) {
			throw new ReportException("Report file " + file + " can't be read: " + e.getMessage(), e);
		}
		reportFile = file;
		sql = def.getProperty("sql");
		Section header = new Section();
		Section details = new Section();
		sections.add(header);
		sections.add(details);
		for (int i = 0; def.getProperty("prompt." + i) != null; i++) {
			String[] p = def.getProperty("prompt." + i).split(",", 2);
			fields.addPromptField(new PromptField(p[0].trim(), Integer.parseInt(p[1].trim())));
		}
		for (int i = 0; def.getProperty("text." + i) != null; i++)
			header.add(new Text(def.getProperty("text." + i)));
		for (int i = 0; def.getProperty("element." + i) != null; i++) {
			String[] e = def.getProperty("element." + i).split(",", 4);
			String kind = e[0].trim();
			Field field;
			if (kind.equals("database"))
				field = new DatabaseField(e[1].trim(), Integer.parseInt(e[2].trim()));
			else if (kind.equals("formula"))
				field = new FormulaField(e[1].trim(), e.length > 3 ? e[3] : "", 0, Integer.parseInt(e[2].trim()));
			else if (kind.equals("special")) {
				int specialType = Integer.parseInt(e[2].trim());
				field = new SpecialField(e[1].trim(), specialType, specialType == 1 ? 10 : 9);
			} else
				throw new ReportException("Unknown element kind " + kind + " in " + file);
			details.add(new FieldElement(field));
		}
		for (int i = 0; def.getProperty("group." + i) != null; i++)
			groups.add(new Group(def.getProperty("group." + i).trim()));
		for (int i = 0; def.getProperty("subreport." + i) != null; i++) {
			Engine sub = new Engine(exportFormat);
			sub.setReportFile(new File(file.getParentFile(), def.getProperty("subreport." + i).trim()).getPath());
			subReports.add(sub);
		}
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	Connection getConnection() {
		return connection;
	}

	public void setConnectionCloseOnFinishing(boolean connectionCloseOnFinishing) {
		this.connectionCloseOnFinishing = connectionCloseOnFinishing;
	}

	public DatabaseTables getDatabaseTables() {
		return new DatabaseTables(this);
	}

	public int getSubReportCount() {
		return subReports.size();
	}

	public Engine getSubReport(int index) {
		return subReports.get(index);
	}

	public ReportProperties getReportProperties() {
		return reportProperties;
	}

	public Fields getFields() {
		return fields;
	}

	public List<Section> getSections() {
		return sections;
	}

	public int getGroupCount() {
		return groups.size();
	}

	/** Groups are numbered from 1. */
	public Group getGroup(int number) {
		return groups.get(number - 1);
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setPrintDate(Date printDate) {
		this.printDate = printDate;
	}

	/**
	 * Sets prompt number index from the request's text: "null", Date(y,m,d), DateTime(y,m,d,h,mi,s), a
	 * time as text, a number or a string, as the prompt's value type says.
	 */
	public void setPrompt(String value, int index) throws ReportException {
		PromptField prompt = fields.getPromptField(index);
		try {
			Object v;
			Matcher m = Pattern.compile("(Date|DateTime)\\(([\\d,\\s]+)\\)").matcher(value.trim());
			if (value.equals("null"))
				v = null;
			else if (m.matches()) {
				String[] n = m.group(2).split(",");
				String text = n[0].trim() + "-" + n[1].trim() + "-" + n[2].trim()
						+ (n.length > 3 ? " " + n[3].trim() + ":" + n[4].trim() + ":" + n[5].trim() : " 00:00:00");
				v = new java.sql.Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime());
				if (prompt.getValueType() == 9)
					v = new java.sql.Date(((Date) v).getTime());
			} else if (prompt.getValueType() == 6)
				v = new BigDecimal(value.trim());
			else if (prompt.getValueType() == 10)
				v = java.sql.Time.valueOf(value.trim());
			else
				v = value;
			prompt.setPromptValue(v);
		} catch (Exception e) {
			throw new ReportException("Invalid value for prompt " + prompt.getName() + ": " + value, e);
		}
	}

	/** The statements of the report and its subreports, as defined. */
	public String[] getDefaultSqlOfAllStatements(boolean withSubreports) {
		List<String> all = new ArrayList<String>();
		if (sql != null)
			all.add(sql);
		if (withSubreports)
			for (Engine sub : subReports)
				all.addAll(java.util.Arrays.asList(sub.getDefaultSqlOfAllStatements(true)));
		return all.toArray(new String[0]);
	}

	/** Runs the report and its subreports and lays their rows out as pages. */
	public void execute() throws ReportException {
		if (reportFile == null)
			throw new ReportException("No report file set");
		try {
			List<String> lines = new ArrayList<String>();
			lines.add(reportFile.getName() + "  "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm", locale).format(printDate != null ? printDate : new Date()));
			for (Element e : sections.get(0).getElementsV())
				lines.add(((Text) e).getLabel());
			for (int i = 0; i < fields.getPromptFieldsCount(); i++)
				lines.add(fields.getPromptField(i).getName() + ": " + fields.getPromptField(i).getPromptValue());
			if (sql != null)
				run(lines);
			for (Engine sub : subReports) {
				sub.execute();
				for (byte[] page : sub.pages)
					lines.add(new String(page, StandardCharsets.UTF_8));
			}
			int perPage = reportProperties.getLinesPerPage();
			for (int from = 0; from < lines.size(); from += perPage) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				for (String line : lines.subList(from, Math.min(lines.size(), from + perPage)))
					page.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				pages.add(page.toByteArray());
			}
		} catch (SQLException | IOException e) {
			throw new ReportException("Report " + reportFile.getName() + " failed: " + e.getMessage(), e);
		} finally {
			finish = true;
			if (connectionCloseOnFinishing && connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					// the connection is gone already
				}
			}
		}
	}

	private void run(List<String> lines) throws SQLException, ReportException {
		if (connection == null)
			throw new ReportException("No connection for report " + reportFile.getName());
		List<Object> params = new ArrayList<Object>();
		Matcher m = PROMPT.matcher(sql);
		StringBuffer bound = new StringBuffer();
		while (m.find()) {
			params.add(promptValue(m.group(1)));
			m.appendReplacement(bound, "?");
		}
		m.appendTail(bound);
		try (PreparedStatement ps = connection.prepareStatement(bound.toString())) {
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i) == null)
					ps.setNull(i + 1, Types.VARCHAR);
				else
					ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				StringBuilder head = new StringBuilder();
				for (int c = 1; c <= md.getColumnCount(); c++)
					head.append(c > 1 ? "\t" : "").append(md.getColumnLabel(c));
				lines.add(head.toString());
				while (rs.next()) {
					recordCount++;
					StringBuilder row = new StringBuilder();
					for (int c = 1; c <= md.getColumnCount(); c++)
						row.append(c > 1 ? "\t" : "").append(format(md.getColumnLabel(c), rs.getObject(c)));
					lines.add(row.toString());
				}
			}
		}
	}

	private Object promptValue(String name) throws ReportException {
		for (int i = 0; i < fields.getPromptFieldsCount(); i++)
			if (fields.getPromptField(i).getName().equalsIgnoreCase(name))
				return fields.getPromptField(i).getPromptValue();
		throw new ReportException("Unknown prompt {?" + name + "} in report " + reportFile.getName());
	}

	/** A value as the details element of its column formats it, else as text. */
	private String format(String column, Object value) {
		for (Element e : sections.get(1).getElementsV()) {
			FieldElement fe = (FieldElement) e;
			String name = fe.getField().getName();
			if (name.equalsIgnoreCase(column) || name.toUpperCase().endsWith("." + column.toUpperCase()))
				return fe.format(value);
		}
		// a number as written (10, not the 1E+1 of a NUMBER column without scale)
		return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	public boolean isFinish() {
		return finish;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public int getPageCount() {
		return pages.size();
	}

	public int getDocumentPageCount() {
		return pages.size();
	}

	/** Page number page, counted from 1. */
	public byte[] getPageData(int page) throws ReportException {
		if (page < 1 || page > pages.size())
			throw new ReportException("No page " + page);
		return pages.get(page - 1);
	}
}
