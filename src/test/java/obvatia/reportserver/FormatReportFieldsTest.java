/*
 * Checks the formula text that FormatReportFields produces for number and date fields of a report.
 * details writes a small report definition into a JUnit temporary directory, one element per line,
 * loads it with an Engine and returns the elements of section 1 in the order written. Each test
 * then passes an element, with separator settings or a value for the date format, and compares the
 * formula text exactly.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;

/** The formulas the report server puts in place of a report's number and date fields. */
class FormatReportFieldsTest {

	/**
	 * JUnit creates a fresh directory for each test, so every test writes its own Test.rpt.
	 */
	@TempDir
	Path dir;

	private List<Element> details(String... elements) throws Exception {
		// Each element is written as "element.i=" followed by its text, for example
		// "element.0=database,ORDERS.AMOUNT,6", after a fixed query line.
		StringBuilder def = new StringBuilder("sql=select 1 from dual\n");
		for (int i = 0; i < elements.length; i++)
			def.append("element.").append(i).append('=').append(elements[i]).append('\n');
		Path file = dir.resolve("Test.rpt");
		Files.writeString(file, def);
		Engine engine = new Engine("java");
		engine.setReportFile(file.toString());
		// get(1) is the section the elements are read from; the tests rely on it holding them in
		// the order given.
		return engine.getSections().get(1).getElementsV();
	}

	@Test
	void numberFormulasAreWrappedAndOtherNumberFieldsFormattedInPlace() throws Exception {
		List<Element> e = details("formula,Total,6,{ORDERS.AMOUNT} * 2;;", "database,ORDERS.AMOUNT,6");
		// With "," as the decimal separator and no thousands separator, the formula is wrapped in
		// formatNumberInet with "," as its last argument; the trailing ";;" of the definition
		// appears as " ;" inside the parentheses.
		assertEquals("formatNumberInet( ({ORDERS.AMOUNT} * 2 ;), false, -1, true, \"\" , 2, 2, 2, 2, true, 1 , \",\"  )",
				FormatReportFields.formatNumber((FieldElement) e.get(0), ",", null, true));
		// A thousands separator of "'" adds a further quoted argument after the decimal one.
		assertEquals("formatNumberInet( ({ORDERS.AMOUNT} * 2 ;), false, -1, true, \"\" , 2, 2, 2, 2, true, 1 , \".\" , \"'\" )",
				FormatReportFields.formatNumber((FieldElement) e.get(0), ".", "'", true));
		// A database number field produces no formula and returns null.
		assertNull(FormatReportFields.formatNumber((FieldElement) e.get(1), ",", ".", true));
	}

	@Test
	void aNumberFormulaWithoutADecimalSeparatorSettingKeepsTheSeparatorOfItsElement() throws Exception {
		// ReportServer.properties without DecimalSeparator: the element's own separator, not the text null
		List<Element> e = details("formula,Total,6,{ORDERS.AMOUNT} * 2");
		// With a null decimal separator the formula ends in "." instead of the text null.
		assertEquals("formatNumberInet( ({ORDERS.AMOUNT} * 2), false, -1, true, \"\" , 2, 2, 2, 2, true, 1 , \".\"  )",
				FormatReportFields.formatNumber((FieldElement) e.get(0), null, null, true));
	}

	@Test
	void dateFieldsGetTheOrderOfTheirValueType() throws Exception {
		List<Element> e = details("database,ORDERS.ORDERDATE,9", "database,ORDERS.STARTTIME,10", "database,ORDERS.CREATED,15",
				"special,Printed,1", "formula,Due,9,{ORDERS.ORDERDATE} + 7 // a week");
		// The element type selects the second number in getFormat: 9 gives 2, 10 gives 3 and 15
		// gives 0, each with the 4 that is passed in.
		assertEquals("getFormat({ORDERS.ORDERDATE}, 4, 2, 0)", FormatReportFields.formatDateTime((FieldElement) e.get(0), 4));
		assertEquals("getFormat({ORDERS.STARTTIME}, 4, 3, 0)", FormatReportFields.formatDateTime((FieldElement) e.get(1), 4));
		assertEquals("getFormat({ORDERS.CREATED}, 4, 0, 0)", FormatReportFields.formatDateTime((FieldElement) e.get(2), 4));
		// The special field Printed becomes PrintTime() and uses the same second number as type
		// 10.
		assertEquals("getFormat(PrintTime(), 4, 3, 0)", FormatReportFields.formatDateTime((FieldElement) e.get(3), 4));
		// A formula's text is wrapped as it stands, without its "// a week" trailing comment.
		assertEquals("getFormat( {ORDERS.ORDERDATE} + 7 , 4, 2, 0)", FormatReportFields.formatDateTime((FieldElement) e.get(4), 4));
	}
}
