/*
 * Writes the plant's system settings to a properties file the user chooses. All the work happens
 * in the constructor, which never shows the dialog itself and always disposes it and calls the
 * parent's dialogClosed.
 */
package obvatia.forms.applicationaccess;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Exports all system settings of the plant to a file the user chooses: one line per setting,
 * name=value (a properties file).
 */
public class ExportSystemSettingsForm extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ABSResourceBundle res = ABSResourceBundle.getBundle("SystemSetting_Res");

	public ExportSystemSettingsForm(Frame owner, SystemSettingTable parentTable, Plant plant) {
		super(owner, ABSResourceBundle.getBundle("SystemSetting_Res").getString("titleExportSystemSettings"), false);
		try {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle(res.getString("titleExportSystemSettings"));
			// Proposes "SystemSettings_" plus the plant code plus ".properties", for example
			// SystemSettings_P1.properties for plant code P1.
			chooser.setSelectedFile(new File("SystemSettings_" + plant.getCode() + ".properties"));
			if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
				// Cancelling returns here, and the finally block still disposes the dialog and
				// notifies the parent.
				return;
			}
			File file = chooser.getSelectedFile();
			java.util.Properties settings = new java.util.Properties();
			for (SystemSetting s : ProxyAppServer.getInstance().getConfigurationMgr().getAllSystemSettings(plant.getID(), null, null, false)) {
				// Properties can't hold null, so a setting without a value is stored as an empty
				// string.
				settings.setProperty(s.getName(), s.getValue() == null ? "" : s.getValue());
			}
			// Written as UTF-8, and try-with-resources closes the file even when storing fails.
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				settings.store(out, res.getString("titleExportSystemSettings") + " " + plant.getCode());
			}
			JOptionPane.showMessageDialog(owner, res.getString("msgExportDone") + " " + file.getPath());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			dispose();
			parentTable.dialogClosed();
		}
	}
}
