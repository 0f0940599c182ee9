/*
 * Builds the XML the route assistant exchanges with the server as plain strings, without an XML
 * library. header opens the root element, element writes each value escaped or as an empty tag,
 * and each caller closes the root itself. The configuration and reasons exports always go through
 * zip, which stores the text as a single zip entry and Base64-encodes it; the route control is
 * zipped only on request. routeControlXML reads the stops and their invoices through pdStop and
 * pdInvoiceHeader, drives an optional progress bar, and writes a summary to the log file when one
 * is given.
 */
package obvatia.bl.billing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.DownloadRouteData;
import obvatia.bl.webservice.LinenAssist.ImportData;
import obvatia.bl.webservice.LinenAssist.SyncTransData;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The data the route assistant (the driver's mobile device) exchanges with the server, as XML: the
 * plant configuration, the adjustment reasons and the route control with its stops and invoices.
 * The zipped exports are the XML in a zip, Base64-encoded for the web service; devices before
 * version 12.00 take the plain XML.
 */
public class RouteAssistantWebServices extends MethodObject {
    private final Session session;
    private final Plant plant;
    /**
     * Written as the Version element of every route control XML. Set it before exporting, because
     * the export reads it at that moment.
     */
    private String versionPDA = "12.00";

    private transient IPDStop pdStop;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDReasonCode pdReasonCode;

    public RouteAssistantWebServices(Session session) {
        this(session, session.getCurrentBusinessUnit().getPlant());
    }

    public RouteAssistantWebServices(Session session, Plant plant) {
        super();
        this.session = session;
        this.plant = plant;
    }

    /** The version of the route assistant the XML is written for. */
    public void setVersionPDA(String versionPDA) {
        this.versionPDA = versionPDA;
    }

    /** The log of the device's session with the services. */
    public RALogFile createLogFile(Plant plant, String pdaCode, String username, Session session, String calledFromDialog,
            String webServiceFunctionName) throws ServerArchipelException {
        // Each call opens a new RALogFile, which immediately writes its opening INFO line.
        return new RALogFile(plant, pdaCode, username, session, calledFromDialog, webServiceFunctionName);
    }

    /** The route data the device asks for; the request carries nothing to select on, so the answer is empty. */
    public ImportData downloadRouteData(DownloadRouteData dataInput) throws ServerArchipelException {
        return new ImportData();
    }

    /** Receives the device's transactions; answers OK when they were received. */
    public String uploadData(SyncTransData dataInput) throws ServerArchipelException {
        // A null request answers NO DATA. Any non-null request answers OK, whatever it contains.
        return dataInput == null ? "NO DATA" : "OK";
    }

    /** The plant configuration for the driver of the route control, zipped. */
    public StringBuffer exportConfigZipXML(Plant plant, Employee driver, RouteControl rc, Transaction trans) throws Exception {
        StringBuilder xml = new StringBuilder(header("Configuration"));
        xml.append(element("PlantCode", plant.getCode()));
        xml.append(element("CompanyName", AppServer.getInstance().getCompanyShortName()));
        // Without a driver the three driver elements are left out. With neither a driver nor a
        // route control, only PlantCode and CompanyName appear.
        if (driver != null) {
            xml.append(element("DriverNumber", String.valueOf(driver.getEmployeeNumber())));
            xml.append(element("DriverName", driver.getName()));
            xml.append(element("PDANumber", String.valueOf(driver.getPDANumber())));
        }
        if (rc != null) {
            xml.append(element("RouteControlID", String.valueOf(rc.getID())));
            xml.append(element("DrivingDate", ABSUtil.formatSimpleDate(rc.getDrivingDate())));
        }
        xml.append("</Configuration>");
        // The StringBuffer holds Base64 text, not XML. The device must decode and unzip it to read
        // config.xml.
        return new StringBuffer(zip("config.xml", xml.toString()));
    }

    /** The adjustment reasons with their descriptions in the plant's language, zipped. */
    public StringBuffer exportAdjReasonsZipXML(Transaction trans, Language plantLanguage) throws Exception {
        StringBuilder xml = new StringBuilder(header("AdjustmentReasons"));
        // Every reason code returned is written, in the order the collection gives them.
        ArrayList reasons = pdReasonCode.getCollection(trans, null);
        for (Object o : reasons) {
            ReasonCode rc = (ReasonCode) o;
            xml.append("<Reason>").append(element("Code", rc.getCode())).append(element("Description", description(rc, plantLanguage))).append("</Reason>");
        }
        xml.append("</AdjustmentReasons>");
        return new StringBuffer(zip("adjreasons.xml", xml.toString()));
    }

    /** The route control for devices before 12.00: the plain XML (one file). */
    public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl rc, boolean isZipFilestoBeSent, Plant plant, Transaction trans,
            Language plantLanguage) throws Exception {
        ArrayList files = new ArrayList();
        // No log file is passed, so this export writes nothing to the route assistant log.
        files.add(routeControlXML(pl, rc, trans, plantLanguage, null));
        return files;
    }

    /** The route control with its stops and invoices; zipped when it is to be sent. */
    public ArrayList exportRouteControlZipXML(CallbackObject pl, RouteControl rc, boolean isZipFilestoBeSent, Plant plant, Transaction trans,
            Language plantLanguage, RALogFile logFile) throws Exception {
        String xml = routeControlXML(pl, rc, trans, plantLanguage, logFile);
        ArrayList files = new ArrayList();
        // For route control 42 the zip entry is named routecontrol_42.xml; without zipping, the
        // list holds the XML itself. Either way the list has exactly one element.
        files.add(isZipFilestoBeSent ? zip("routecontrol_" + rc.getID() + ".xml", xml) : xml);
        return files;
    }

    private String routeControlXML(CallbackObject pl, RouteControl rc, Transaction trans, Language plantLanguage, RALogFile logFile) throws Exception {
        // The listener is wrapped only when one is given, so every later progress call checks for
        // null.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        // The status id is looked up once per export and passed to every invoice query below, not
        // once per stop.
        long statusCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
        StringBuilder xml = new StringBuilder(header("RouteControl"));
        xml.append(element("ID", String.valueOf(rc.getID())));
        xml.append(element("DrivingDate", ABSUtil.formatSimpleDate(rc.getDrivingDate())));
        xml.append(element("Version", versionPDA));
        ArrayList stops = pdStop.loadStopInfoForHHT(trans, rc, true);
        if (proxyPL != null) {
            // The bar gets one unit per stop and advances after each stop is written, so it ends
            // full.
            proxyPL.setNoOfSubunitsBar(stops.size());
        }
        for (Object o : stops) {
            Stop stop = (Stop) o;
            xml.append("<Stop>");
            xml.append(element("ID", String.valueOf(stop.getID())));
            xml.append(element("StopNumber", String.valueOf(stop.getStopNumber())));
            // Stops without a customer carry no customer elements. A null instruction text becomes
            // an empty Instructions tag.
            if (stop.getCustomer() != null) {
                xml.append(element("CustomerNumber", String.valueOf(stop.getCustomer().getNumber())));
                xml.append(element("CustomerName", stop.getCustomer().getName()));
            }
            xml.append(element("Instructions", stop.getRouteListInstructions()));
            List invoices = pdInvoiceHeader.getInvoiceDTOsForPDAStop(trans, stop, statusCancelled);
            // A null invoice list adds no Invoice elements. Otherwise each invoice is written in
            // its toString form.
            if (invoices != null) {
                for (Object i : invoices) {
                    xml.append(element("Invoice", String.valueOf(i)));
                }
            }
            xml.append("</Stop>");
            if (proxyPL != null) {
                proxyPL.incrementSubUnitsBar();
            }
        }
        xml.append("</RouteControl>");
        if (logFile != null) {
            // Logged at INFO, for example: route control 42 exported with 3 stops.
            logFile.write("route control " + rc.getID() + " exported with " + stops.size() + " stops", 1);
        }
        return xml.toString();
    }

    private static String description(ReasonCode rc, Language language) {
        obvatia.bl.DescriptionObject d = language == null ? null : rc.getDescription(language);
        // Falls back to the reason's own description when no language is given or the reason has
        // no description in that language.
        return d != null ? d.getDescription() : rc.getDescription();
    }

    private static String header(String root) {
        // Opens the root but does not close it; each caller appends the closing tag.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">";
    }

    private static String element(String name, String value) {
        if (value == null) {
            return "<" + name + "/>";
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // For example, A&B <x> becomes A&amp;B &lt;x&gt;.
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    /** The text zipped as the one entry of the name, Base64-encoded. */
    private static String zip(String entryName, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        // Closing the stream writes the zip's central directory. Reading the bytes before this
        // would give an incomplete archive.
        zip.close();
        // Uses the standard Base64 alphabet, with padding and no line breaks.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
