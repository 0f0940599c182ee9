/*
 * Writes an HTML page for the screen that is current in the main frame, with one named anchor per
 * data-entry field. The constructor does all the work. It finds the form and builds the page in
 * memory by walking the component tree through appendFields. It then writes the page to the user's
 * configuration folder, logs the path and shows it in a dialog. Nothing happens when there is no
 * main frame or its current form is not an AWT container.
 */
package obvatia.swing;

import obvatia.forms.MainFrame;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Tool for the writers of the help: makes the skeleton of the HTML help page of the current screen,
 * with an anchor for every field (its field name). The help texts written after the anchors become the
 * tool tips of the fields. The page is written for US English or for the locale of the client.
 */
public class ABSHelpKeysGenerator {

	public ABSHelpKeysGenerator(boolean isUSKeyboard) throws IOException {
		EmbeddedPanelIC form = MainFrame.getInstance() == null ? null : MainFrame.getInstance().getInstanceCurrentForm();
		// instanceof is false for null too, so a missing frame or form ends here without a file.
		if (!(form instanceof Container)) {
			return;
		}
		String dialogName = getClassNameNoPackage(form.getClass());
		String locale = isUSKeyboard ? "en_US" : Locale.getDefault().toString();
		// For a form class JOrders with the US flag the file is JOrders_en_US.html; an existing
		// file of that name is overwritten.
		File file = new File(ABSFolders.getInstance().getUserConfigFolder(), dialogName + "_" + locale + ".html");
		StringBuffer html = new StringBuffer();
		html.append("<html><head><title>").append(dialogName).append("</title></head><body>\n");
		this.appendFields((Container) form, html);
		html.append("</body></html>\n");
		// The writer is closed by try-with-resources; a write failure throws out of the
		// constructor before the log entry and the dialog.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1")) {
			w.write(html.toString());
		}
		ExceptionHandler.addToLog("Help keys written to " + file.getPath());
		JOptionPane.showMessageDialog(MainFrame.getInstance(), file.getPath());
	}

	private void appendFields(Container container, StringBuffer html) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			if (c instanceof ABSDataEntryField) {
				// The field name wins over the component name; a field with neither gets no
				// anchor.
				String name = ((ABSDataEntryField) c).getFieldName() != null ? ((ABSDataEntryField) c).getFieldName() : c.getName();
				if (name != null) {
					html.append("<a name=\"").append(name).append("\"></a><p>").append(name).append("</p>\n");
				}
			}
			// The walk goes depth first into every container, data-entry fields included, so a
			// field nested inside a field is listed too.
			if (c instanceof Container) {
				this.appendFields((Container) c, html);
			}
		}
	}

	/**
	 * The name of the class without its package (and without the part after '$').
	 */
	public static String getClassNameNoPackage(Class c) {
		return JABSPresentationObject.getClassNoDollar(c).getSimpleName();
	}
}
