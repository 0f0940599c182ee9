/*
 * Static helpers that prepare the printing engine for report export. One reads the client's
 * properties file and sets the report server's RMI port; the other sets the plant's PDF export
 * folder on a single report. Errors are shown to the user in a dialog.
 */
package obvatia.forms.billing;

import obvatia.forms.MainFrame;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Settings of the report server for screens that export reports to PDF: the RMI port of the report
 * server (from the client's properties file) and the PDF export folder (system setting
 * PDFEXPORTPATH of the plant).
 */
public class SendReports {

    /**
     * No instances; every member is static.
     */
    private SendReports() {
    }

    /**
     * Gives the printing engine the RMI port of the report server (key NSReportServerRMIPort, or the
     * older NSRMIreportport, of the client's properties; 2004 without either). False when the file
     * cannot be read or the port is not a number.
     */
    public static boolean setReportServerRMIport() {
        Properties prop = new Properties();
        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        FileInputStream fis = null;
        try {
            // The file name comes from MainFrame; any failure opening or reading the file shows a
            // dialog and returns false before a port is set.
            fis = new FileInputStream(MainFrame.getPropertyFileName());
            prop.load(fis);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgCannotLoad") + " " + "absclient.properties.");
            return false;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                // A failing close is only logged and does not change the result.
                ExceptionHandler.handleWithLogOnly(e, "");
            }
        }
        return setReportServerRMIport(prop);
    }

    /**
     * As setReportServerRMIport(), with the client's properties already read.
     */
    public static boolean setReportServerRMIport(Properties prop) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        try {
            // The newer key wins: with only NSRMIreportport=2010 set, the port is 2010, while a
            // value such as "abc" throws NumberFormatException and is shown as a port error.
            int rmiPortReportServer = Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty("NSRMIreportport", "2004")));
            PrintingEngineManager.getInstance().setReportServerRMIport(rmiPortReportServer);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgPort") + " " + "absclient.properties.");
            return false;
        }
        return true;
    }

    /**
     * Sets the PDF export folder of the plant on the report; a missing setting is reported and the
     * export goes on without a folder.
     */
    public static void setReportServerPDFExportPath(ReportEngineNew ren) {
        String pdfExportPath = (String) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
        // A value of spaces only counts as missing, because it is trimmed before the length test.
        if (pdfExportPath == null || pdfExportPath.trim().length() == 0) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
            ExceptionHandler.handleWithDialog(new Exception(), res.getString("msgPDFExport"));
        }
        // Set even when missing, so a null or blank path reaches the report as is.
        ren.setPdfExportPath(pdfExportPath);
    }
}
