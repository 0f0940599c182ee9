/*
 * Static helpers for the report server: file-name and path handling, lookup of report files in a
 * customer folder before a standard one, parsing of fixed-position time strings, trimming of
 * trailing line breaks and formula line comments, version label checks, field colouring and names
 * for special field codes. getReportPath and isTaylorMadeReport build on getReportFileName and
 * getReportsPath, which reads the base path from the MainReportServer singleton; the class keeps
 * no state of its own.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.FieldElement;
import com.inet.report.SpecialField;

import java.io.File;

public class Utils extends RptServerUtils {

	/**
	 * Returns, in the original case, the text between the last slash or backslash and the last
	 * dot; the lower-cased copy is only searched. Example: C:\rep\Sales.rpt has its dot at 12, the
	 * walk back stops at the backslash at 6, and substring(7, 12) gives "Sales". The walk stops
	 * only at a separator, so the name needs one before the dot.
	 */
	public static String getPrefixFileNameExported(String reportName) {
		String pathReportName = reportName.toLowerCase();

		int i = pathReportName.lastIndexOf(".");
		int openB = i-1;
		
		while(pathReportName.charAt(openB)!='\\'&& pathReportName.charAt(openB)!='/'){
			openB--;
		}
		
		openB++;
		
		return reportName.substring(openB,i);
	}

	/**
	 * Cuts at whichever of '/' or '\' comes last, so a/b\c.rpt gives "c.rpt"; a name with neither
	 * separator is returned unchanged.
	 */
	public static String getReportFileName(String reportFileName) {
		String fileName = reportFileName;
		int lastBackslash = reportFileName.lastIndexOf('\\');
		int lastSlash = reportFileName.lastIndexOf('/');
		int index;
		if (lastSlash > lastBackslash) {
			index = lastSlash;
		} else {
			index = lastBackslash;
		}
		if (index >= 0) {
			fileName = reportFileName.substring(index + 1, reportFileName.length());
		}
		return fileName;
	}
	
	/**
	 * Reads fixed positions 0-1, 3-4 and 6-7 whatever the separators are, so "08:05:30" gives
	 * "Time(08, 05, 30)"; fewer than eight characters throws.
	 */
	public static String getTimeFromStringToString(String value) {

		String hh = value.substring(0, 2);
		String mm = value.substring(3, 5);
		String ss = value.substring(6, 8);

		return "Time(" + hh + ", " + mm + ", " + ss + ")";
	}
	
	/**
	 * Uses the same layout as getTimeFromStringToString; any failure, such as short or non-numeric
	 * input, prints the stack trace and returns null.
	 */
	public static java.sql.Time getTimeFromString(String value) {
		java.sql.Time time = null;

		try {
			String hh = value.substring(0, 2);
			String mm = value.substring(3, 5);
			String ss = value.substring(6, 8);

			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.clear();

			cal.set(2004, 1, 16, Integer.valueOf(hh).intValue(), Integer.valueOf(mm).intValue(), Integer.valueOf(ss).intValue());
			time = new java.sql.Time(cal.getTimeInMillis());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return time;
	}

	/**
	 * Drops one trailing '\r' or '\n' per pass, so "abc\r\n\n" becomes "abc"; null comes back as
	 * null.
	 */
	public static String trimNewLineChars(String str) {
		while (str != null && (str.endsWith("\r") || str.endsWith("\n")))
			str = str.substring(0, str.length() - 1);
		return str;
	}
	
	public static String trimNewLineAndSpaceChars(String str) {
		while (str != null && (str.endsWith("\r") || str.endsWith("\n") || str.endsWith(" ")))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * Needs "v." or "v " in any case, then, after trimming, two digits, '-' or '.', two digits,
	 * '-' or '.', and two or four digits, each separator chosen on its own. Example: "V 12.34-56"
	 * leaves "12.34-56" of length 8 and passes; "v.12-34-567" leaves length 9 and fails.
	 */
	public static boolean isVersionLabel(String label) {
		if (label == null || label.length() < 2)
			return false;
		
		if (!label.substring(0, 2).equalsIgnoreCase("v.") && !label.substring(0, 2).equalsIgnoreCase("v "))
			return false;
		
		String hlp = label.substring(2, label.length());
		hlp = hlp.trim();

		if (hlp.length() != 8 && hlp.length() != 10)
			return false;

		if (Character.isDigit(hlp.charAt(0)) && Character.isDigit(hlp.charAt(1)) && (hlp.charAt(2) == '-' ||hlp.charAt(2) == '.')  && Character.isDigit(hlp.charAt(3)) && Character.isDigit(hlp.charAt(4)) && (hlp.charAt(5) == '-' || hlp.charAt(5) == '.') && Character.isDigit(hlp.charAt(6)) && Character.isDigit(hlp.charAt(7)))
		{
			if (hlp.length() == 8)
				return true;
			if (hlp.length() == 10 && Character.isDigit(hlp.charAt(8)) && Character.isDigit(hlp.charAt(9)))
					return true;
			
			
		}


		return false;
	}
	
	/**
	 * Checks the raw label by total length, with no trimming and only '-' as separator: 10 is
	 * "v.12-34-56", 12 has a four-digit last group, and 11 and 13 add one unchecked character at
	 * index 2, as in "v. 12-34-56".
	 */
	public static boolean isVersionLabelOld(String label) {
		if (null == label) {
			return false;
		}
		if (label.length() < 2) {
			return false;
		}
		if (!label.substring(0, 2).equalsIgnoreCase("v.")&& !label.substring(0, 2).equalsIgnoreCase("v ")){
			return false;
		}
		if (label.length() == 10) {
			if (!label.substring(4, 5).equals("-") || !label.substring(7, 8).equals("-")){
				return false;
			}
			char c0 = '0';
			char c9 = '9';
			return label.charAt(2) >= c0 && label.charAt(2) <= c9 && label.charAt(3) >= c0 && label.charAt(3) <= c9 && label.charAt(5) >= c0 && label.charAt(5) <= c9 && label.charAt(6) >= c0 && label.charAt(6) <= c9 && label.charAt(8) >= c0 && label.charAt(8) <= c9 && label.charAt(9) >= c0 && label.charAt(9) <= c9;
		} else if (label.length() == 11) {
			if (!label.substring(5, 6).equals("-") || !label.substring(8, 9).equals("-")) {
				return false;
			}
			char c0 = '0';
			char c9 = '9';
			return label.charAt(3) >= c0 && label.charAt(3) <= c9 && label.charAt(4) >= c0 && label.charAt(4) <= c9 && label.charAt(6) >= c0 && label.charAt(6) <= c9 && label.charAt(7) >= c0 && label.charAt(7) <= c9 && label.charAt(9) >= c0 && label.charAt(9) <= c9 && label.charAt(10) >= c0 && label.charAt(10) <= c9;
		}else if (label.length() == 12) {
			if (!label.substring(4, 5).equals("-") || !label.substring(7, 8).equals("-")) {
				return false;
			}
			char c0 = '0';
			char c9 = '9';
			return label.charAt(2) >= c0 && label.charAt(2) <= c9 && label.charAt(3) >= c0 && label.charAt(3) <= c9 
			&& label.charAt(5) >= c0 && label.charAt(5) <= c9 
			&& label.charAt(6) >= c0 && label.charAt(6) <= c9 
			&& label.charAt(8) >= c0 && label.charAt(8) <= c9 
			&& label.charAt(9) >= c0 && label.charAt(9) <= c9 
			&& label.charAt(10) >= c0 && label.charAt(10) <= c9 
			&& label.charAt(11) >= c0 && label.charAt(11) <= c9;
		}else if (label.length() == 13) {
			if (!label.substring(5, 6).equals("-") || !label.substring(8, 9).equals("-")) {
				return false;
			}
			char c0 = '0';
			char c9 = '9';
			return label.charAt(3) >= c0 && label.charAt(3) <= c9 && label.charAt(4) >= c0 && label.charAt(4) <= c9 
			&& label.charAt(6) >= c0 && label.charAt(6) <= c9 
			&& label.charAt(7) >= c0 && label.charAt(7) <= c9 
			&& label.charAt(9) >= c0 && label.charAt(9) <= c9 
			&& label.charAt(10) >= c0 && label.charAt(10) <= c9 
			&& label.charAt(11) >= c0 && label.charAt(11) <= c9 
			&& label.charAt(12) >= c0 && label.charAt(12) <= c9;
		} else{

			return false;
		}

	}
	
	// pathType 2 selects the customer reports folder, anything else the standard one
	public static String getReportsPath(int pathType) {
		
		if (pathType == 2) {
			return MainReportServer.getInstance().getReportsPath() + File.separator + "CUSTOMER";
		} else {
			return MainReportServer.getInstance().getReportsPath() + File.separator + "STANDARD";
		}
	}

	public static void setColorsForFormattedFields(FieldElement fElem,boolean disableColors) {
		setColorsForFormattedFields(fElem,-1,disableColors);
	}
	/**
	 * Returns early when colours are disabled or the element is null; a negative colour picks the
	 * first fixed pair of back and font colours, any other value the second, and the value itself
	 * is never applied. The two-argument overload passes -1, so it always takes the first pair.
	 * Setter failures go to ExceptionHandler instead of being thrown.
	 */
	public static void setColorsForFormattedFields(FieldElement fElem,int color,boolean disableColors) {
		if(disableColors){
			return;
		}
		
		if (fElem == null) { 
			return;
		}
		try {
			if(color<0){
				fElem.setBackColor(65535 );
				fElem.setFontColor(16711680 );
			}
			else { 
				fElem.setBackColor(0);
				fElem.setFontColor(16777215); 
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Cuts each "//" comment to the end of its line and replaces the line-break run after it with
	 * one "\n"; input without "//" is returned as is. Example: "a//x\r\nb" appends "a", skips to
	 * the '\r' at 4 and past the break to 6, then appends "\n" and the rest "b", giving "a\nb". A
	 * comment that reaches the end sets formula to null, which ends the loop.
	 */
	public static String trimComments(String formula) {		
		if(formula==null){
			return null;
		}
		
		String initialFormula = formula;
		
		int m = formula.indexOf("//");
		if(m<0){
			return formula;
		}
		
		StringBuilder rez = new StringBuilder("");
		

		int startPos = 0;
		while ((formula!=null)&&(m>=0)&&(m<=formula.length())){
			
			rez.append(formula.substring(startPos, m));
			
			m=m+1;
			
			// After this loop the next one skips the whole run of '\r' and '\n', so blank lines
			// right after a comment are dropped too.
			while((m<formula.length())&&(formula.charAt(m)=='\r'||formula.charAt(m)=='\n')==false){
				m++;
			}
			
			while((m<formula.length())&&(formula.charAt(m)=='\r'||formula.charAt(m)=='\n')){
				m++;
			}
			
			if(m<formula.length()){
				rez.append("\n");
				startPos = m;
				m = formula.indexOf("//", startPos);
				if(m<0){
					rez.append(formula.substring(startPos, formula.length()));					
				}
			}
			else {
				formula = null;
			}
		}
		return rez.toString();
	}
	
	/**
	 * Tries the bare file name in this order: customer folder as given, customer .xml, standard
	 * folder as given, standard .xml, and returns the first existing file as a "file:" path, or
	 * null. Example: x/Sales.RPT tries Sales.RPT, then Sales.xml, in each folder; a name without a
	 * ".rpt" ending just gets ".xml" appended for the second try.
	 */
	public static String getReportPath(String reportName) {
		reportName = Utils.getReportFileName(reportName);
		String rptName = reportName;
		if(rptName.trim().toLowerCase().endsWith(".rpt")) {
			int rptIndex = rptName.toLowerCase().lastIndexOf(".rpt");
			rptName = rptName.substring(0, rptIndex);
		}
		String xmlRptName = rptName + ".xml";
		String reportPath = getReportsPath(2) + File.separator + reportName;
		File f = new File(reportPath);
		if(f.exists()) {
			reportPath = "file:" + reportPath;
			return reportPath;
		}
		
		
		reportPath = getReportsPath(2) + File.separator + xmlRptName;
		f = new File(reportPath);
		if(f.exists()) {
			reportPath = "file:" + reportPath;
			return reportPath;
		}

		reportPath = getReportsPath(1) + File.separator + reportName;
		f = new File(reportPath);
		if(f.exists()) {
			reportPath = "file:" + reportPath; 
			return reportPath;
		}
		

		reportPath = getReportsPath(1) + File.separator + xmlRptName;
		f = new File(reportPath);
		if(f.exists()) {
			reportPath = "file:" + reportPath;
			return reportPath;
		}
		
		return null;
	}
	
	/**
	 * True only if one of getReportPath's two customer-folder candidates exists; the standard
	 * folder is not checked.
	 */
	public static boolean isTaylorMadeReport(String reportName){
		reportName = Utils.getReportFileName(reportName);
		String rptName = reportName;
		if(rptName.trim().toLowerCase().endsWith(".rpt")) {
			int rptIndex = rptName.toLowerCase().lastIndexOf(".rpt");
			rptName = rptName.substring(0, rptIndex);
		}
		String xmlRptName = rptName + ".xml";
		String reportPath = Utils.getReportsPath(2) + File.separator + reportName;
		File f = new File(reportPath);
		if(f.exists()) {
			return true;
		}
		
		
		reportPath = Utils.getReportsPath(2) + File.separator + xmlRptName;
		f = new File(reportPath);
		if(f.exists()) {
			return true;
		}
		
		
		return false;
	}

	/**
	 * Codes 0 to 17 map to fixed names; any other code yields the empty string.
	 */
	public static String getOperationName(SpecialField field){
		switch (field.getSpecialType()) {
			case 0:
				return "PrintDate";
			case 1:
				return "PrintTime";
			case 2:
				return "ModificationDate";
			case 3:
				return "ModificationTime";
			case 4:
				return "DataDate";
			case 5:
				return "DataTime";
			case 6:
				return "RecordNumber";
			case 7:
				return "PageNumber";
			case 8:
				return "GroupNumber";
			case 9:
				return "TotalPageCount";
			case 10:
				return "ReportTitle";
			case 11:
				return "ReportComments";
			case 12:
				return "RecordSelection";
			case 13:
				return "GroupSelection";
			case 14:
				return "Filename";
			case 15:
				return "FileAuthor";
			case 16:
				return "FileCreationDate";
			case 17:
				return "PageNOfM";
			default:
				return "";
		}	
	}
	
}
