/*
 * Writes the garment ordering records that come with a device's upload to text files, one file per
 * record kind, and notes each write in the device log. Each of the four import methods passes a
 * fixed kind name and a date to store, which builds the file name, writes the date line and then
 * one line per record. setPlantLogFile must be called before the imports, or the file names lack
 * the plant and device parts and nothing is logged. The caller learns of a failed write only
 * through the false result.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Takes over the garment ordering records a route assistant sends with its route (garment flags,
 * garments to replace, inventory transactions and contract inventory transactions, per customer):
 * each kind is stored as a file in the upload directory of the device for the garment ordering
 * processing, and logged in the device's log. An import answers false when its file cannot be
 * written, which aborts the upload.
 */
public class ImportPDAGarmentOrdering extends MethodObject {
    private static final String CRLF = "\r\n";

    private final Session session;
    private final Date drivingDate;
    private Plant plant;
    private String pdaCode;
    private RALogFile log;
    private int debugLevel;

    public ImportPDAGarmentOrdering(Session session, Date drivingDate) {
        super();
        this.session = session;
        this.drivingDate = drivingDate;
    }

    /** The plant and device of the upload and the log to write to, with its debug level. */
    public void setPlantLogFile(Plant plant, String pdaCode, RALogFile log, int debugLevel) {
        this.plant = plant;
        this.pdaCode = pdaCode;
        this.log = log;
        this.debugLevel = debugLevel;
    }

    /**
     * Garment flags and contract inventory transactions are dated with the driving date given to
     * the constructor; the other two kinds use the date passed with the call.
     */
    public boolean importGarmFlags(ProxyCallbackProgressListener proxyPL, ArrayList garmentFlagsPerCust, String directory) {
        return store(proxyPL, "GARMENTFLAGS", garmentFlagsPerCust, drivingDate, directory);
    }

    public boolean importGarmToReplace(ProxyCallbackProgressListener proxyPL, ArrayList garmToReplacePerCust, Date date, String directory) {
        return store(proxyPL, "GARMENTSTOREPLACE", garmToReplacePerCust, date, directory);
    }

    public boolean importInvTrans(ProxyCallbackProgressListener proxyPL, ArrayList invTransPerCust, Date date, String directory) {
        return store(proxyPL, "INVENTORYTRANSACTIONS", invTransPerCust, date, directory);
    }

    public boolean importInvContractTrans(ProxyCallbackProgressListener proxyPL, ArrayList invTransContractPerCust, String directory) {
        return store(proxyPL, "CONTRACTINVENTORYTRANSACTIONS", invTransContractPerCust, drivingDate, directory);
    }

    private boolean store(ProxyCallbackProgressListener proxyPL, String kind, ArrayList records, Date date, String directory) {
        // A null directory means the working directory. The mkdirs result is ignored, so a
        // directory that cannot be made surfaces as an exception when the stream opens, and the
        // method returns false.
        File dir = new File(directory == null ? "." : directory);
        dir.mkdirs();
        // The name is kind, plant code, device code and the current time to the second, each
        // joined by an underscore, with the plant and device parts left out when they are null.
        // Two stores of the same kind within one second get the same name, and the later write
        // replaces the earlier file.
        File file = new File(dir, kind + "_" + (plant == null ? "" : plant.getCode() + "_") + (pdaCode == null ? "" : pdaCode + "_")
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(ABSUtil.formatSimpleDate(date) + CRLF);
                // Each record is written through String.valueOf, so a null entry becomes the text
                // "null".
                for (Object o : records) {
                    writer.write(String.valueOf(o) + CRLF);
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            if (log != null) {
                log.write(kind + ": " + e.getMessage(), 3);
            }
            return false;
        }
        // Success is logged only from debug level 1 upward.
        if (log != null && debugLevel >= 1) {
            log.write(records.size() + " " + kind + " records stored in " + file.getPath(), 5);
        }
        if (proxyPL != null) {
            proxyPL.setMessage(kind + ": " + records.size());
        }
        return true;
    }
}
