/*
 * Scans a directory for report files ending in .rpt and loads each one, with its subreports, into
 * a report engine. It then walks every section's field elements, collecting the names of
 * unsuppressed fields of value type 6 that use a thousands separator. For each report with at
 * least one such field, it writes one log line naming them.
 */
package obvatia.reportserver.test;

import obvatia.util.ExceptionHandler;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.RDC;
import com.inet.report.Section;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Vector;

public class ReportsNumberSettings {

	/**
	 * Keeps no state; checkReports takes the export type again for each engine it creates.
	 */
	public ReportsNumberSettings(String exportType) throws Exception {
	}

	private void write(String s) {
		ExceptionHandler.addToLog(s);

	}

	public void checkReports(String exportType, String reportsPath) throws Exception {

		File files = new File(reportsPath);
		// Matching ignores case, so "Sales.RPT" is kept while "Sales.rpt.bak" is not.
		String[] fileNames = files.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (!name.toLowerCase().endsWith(".rpt"))
					return false;

				return true;

			}
		});

		for (int f = 0; f < fileNames.length; f++) {
			// Reset for each report so the log line lists only that report's fields.
			StringBuilder fieldsThousandToPrint = new StringBuilder();
			boolean useThousandSeperators = false;

			
			String reportName = fileNames[f];
			String fileName = reportsPath + File.separator + reportName;
			
			
			Engine engine = RDC.createEmptyEngine(exportType);

			engine.setReportFile("file:" + fileName);
			
			Engine mainReport = engine;
			// Slot 0 holds the main report and slots 1 to n hold its subreports, so a single loop
			// covers them all.
			Engine[] subreports = new Engine[mainReport.getSubReportCount() + 1];
			subreports[0] = engine;
			
			for (int subReport = 0; subReport < mainReport.getSubReportCount(); subReport ++){
				subreports[subReport + 1] = engine.getSubReport(subReport);
			}
			
			for (int subReport = 0; subReport < subreports.length; subReport ++){
				
				engine = subreports[subReport];
				List<Section> sections = engine.getSections();
				int secCount = sections.size();
				for (int s = 0; s < secCount; s++) {

					Section section = sections.get(s);
					Vector elementsV = section.getElementsV();

					// A null element vector is treated as an empty section.
					for (int i = 0; (elementsV != null) && (i < elementsV.size()); i++) {

						Element elem = (Element) elementsV.elementAt(i);
						if ((elem == null) || !(elem instanceof FieldElement))
							continue;

						FieldElement fElem = (FieldElement) elem;
						Field field = fElem.getField();

						// Only fields of value type 6 are examined, and suppressed ones are
						// skipped before the separator check.
						if (field.getValueType() == 6) {

							if (fElem.isSuppress())
								continue;
							if (fElem.getUseThousandsSeparator()) {

								useThousandSeperators = true;

								// The separator goes only between names, giving for example "A,
								// B".
								if (fieldsThousandToPrint.length() > 0)
									fieldsThousandToPrint.append(", ");
								fieldsThousandToPrint.append((fElem).getField().getName());
							}
						}
					}
				}
			}
			
			// A report with no matching field writes nothing to the log.
			if (useThousandSeperators) {

				write("Thousand separator CHECKED found in " + reportName + ". Fields are "
						+ fieldsThousandToPrint.toString());

			}

			engine = null;
			mainReport = null;
			subreports = null;
		}


	}

}
