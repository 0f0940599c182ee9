/*
 * Static PDF helpers. Merging appends whole documents, in list order, into one output file. The
 * overlay stamps the first page of one PDF in the foreground of every page of another.
 */
package obvatia.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/** Joining PDF files, and laying a page (a letterhead, a form) over every page of a PDF file. */
public class PdfUtils {

	private PdfUtils() {
	}

	/** Writes the pages of the files, in their order, into one file. */
	public static void mergePdfFiles(String outputFile, List<String> inputFiles) throws IOException {
		PDFMergerUtility merger = new PDFMergerUtility();
		merger.setDestinationFileName(outputFile);
		for (String f : inputFiles)
			merger.addSource(new File(f));
		// The memory-only cache writes no temporary files, so the whole merge must fit in the
		// heap.
		merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
	}

	/** Lays the first page of overlayFile over every page of inputFile and writes the result to outputFile. */
	public static void overlayPdfWholeDocument(String inputFile, String overlayFile, String outputFile) throws IOException {
		// read into memory first: the result may replace the input file
		try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(new File(inputFile).toPath())); PDDocument overlayDoc = Loader.loadPDF(new File(overlayFile)); Overlay overlay = new Overlay()) {
			overlay.setInputPDF(doc);
			overlay.setDefaultOverlayPDF(overlayDoc);
			// FOREGROUND draws the overlay above the existing page content, so the stamped page
			// covers the text where both have marks.
			overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
			// An empty map assigns no overlay to any particular page, so the default overlay goes
			// on every page.
			overlay.overlay(new HashMap<Integer, String>());
			// The document was read from bytes, so writing the output to the input's own path does
			// not collide with an open file.
			doc.save(new File(outputFile));
		}
	}
}
