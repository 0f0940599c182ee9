/*
 * Stand-in for a printer (a device: this machine has no print service). A javax.print lookup service, registered
 * through META-INF/services/javax.print.PrintServiceLookup, that offers one print service, "File printer": each
 * print job's pages are rendered as PostScript (the JDK's StreamPrintServiceFactory) to a file of its own,
 * printjob*.ps, in the folder given by the system property printer.folder (default java.io.tmpdir). The JDK asks the
 * machine's own print services for the default printer first, so this one is the default only when the machine has
 * none; it can also be chosen by its name.
 */
package printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrinterLookup extends PrintServiceLookup {

	private static final PrintService FILE_PRINTER = new FilePrinter();

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		if ((flavor == null || FILE_PRINTER.isDocFlavorSupported(flavor))
				&& (attributes == null || FILE_PRINTER.getUnsupportedAttributes(flavor, attributes) == null)) {
			return getPrintServices();
		}
		return new PrintService[0];
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { FILE_PRINTER };
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService() {
		return FILE_PRINTER;
	}

	/** A PostScript stream print service that writes each print job to a new file of the folder. */
	static class FilePrinter implements PrintService {

		/** answers what the service supports (its own output goes nowhere) */
		private final StreamPrintService postScript = postScript(OutputStream.nullOutputStream());

		private static StreamPrintService postScript(OutputStream out) {
			return StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(out);
		}

		public String getName() {
			return "File printer";
		}

		public DocPrintJob createPrintJob() {
			try {
				File folder = new File(System.getProperty("printer.folder", System.getProperty("java.io.tmpdir")));
				folder.mkdirs();
				final OutputStream out = new FileOutputStream(Files.createTempFile(folder.toPath(), "printjob", ".ps").toFile());
				DocPrintJob job = postScript(out).createPrintJob();
				// the file is closed when the job has ended
				job.addPrintJobListener(new PrintJobAdapter() {
					public void printJobNoMoreEvents(PrintJobEvent event) {
						try {
							out.close();
						} catch (IOException e) {
							// the job's data is written
						}
					}
				});
				return job;
			} catch (IOException e) {
				throw new IllegalStateException("File printer: " + e.getMessage(), e);
			}
		}

		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
			this.postScript.addPrintServiceAttributeListener(listener);
		}

		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
			this.postScript.removePrintServiceAttributeListener(listener);
		}

		public PrintServiceAttributeSet getAttributes() {
			return this.postScript.getAttributes();
		}

		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return this.postScript.getAttribute(category);
		}

		public DocFlavor[] getSupportedDocFlavors() {
			return this.postScript.getSupportedDocFlavors();
		}

		public boolean isDocFlavorSupported(DocFlavor flavor) {
			// Only the flavors of the JDK's PostScript stream service pass: Printable, Pageable,
			// and GIF, JPEG or PNG images. A document in another flavor, such as
			// INPUT_STREAM.AUTOSENSE, is refused here, where a machine's own printer service may
			// take it.
			return this.postScript.isDocFlavorSupported(flavor);
		}

		public Class<?>[] getSupportedAttributeCategories() {
			return this.postScript.getSupportedAttributeCategories();
		}

		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return this.postScript.isAttributeCategorySupported(category);
		}

		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return this.postScript.getDefaultAttributeValue(category);
		}

		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
			return this.postScript.getSupportedAttributeValues(category, flavor, attributes);
		}

		public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
			return this.postScript.isAttributeValueSupported(attribute, flavor, attributes);
		}

		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			return this.postScript.getUnsupportedAttributes(flavor, attributes);
		}

		public ServiceUIFactory getServiceUIFactory() {
			return this.postScript.getServiceUIFactory();
		}
	}
}
