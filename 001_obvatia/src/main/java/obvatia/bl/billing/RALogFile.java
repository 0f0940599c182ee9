/*
 * Writes a per-device text log for route assistant calls. The constructor opens a
 * ScheduledProcessLogFile named from the plant code, device code and today's date, then writes an
 * INFO line naming the user, dialog and web service function. Callers add lines with write and
 * finish with close. Failures while writing or ending are handed to ExceptionHandlerServer to be
 * logged, so neither method throws.
 */
package obvatia.bl.billing;

import java.io.File;
import java.text.SimpleDateFormat;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

/**
 * The log of the route assistant (mobile device) services: a file per plant, device and day in
 * the RouteAssistant folder of the log folder. Each line carries its time and level (1 message,
 * 2 warning, 3 error, 5 debug).
 */
public class RALogFile {
    private final ScheduledProcessLogFile log;

    public RALogFile(Plant plant, String pdaCode, String username, Session session, String calledFromDialog, String webServiceFunctionName)
            throws ServerArchipelException {
        String logFolder = ABSFolders.getInstance().getLogFolder();
        // With no configured log folder, only the bare name RouteAssistant is passed, which is a
        // relative path.
        String folder = (logFolder.length() > 0) ? logFolder + File.separatorChar + "RouteAssistant" : "RouteAssistant";
        // For plant code P1 and device 07 the name prefix is RA_P1_07_, followed by the day as
        // yyyyMMdd, so each device gets its own file per day.
        log = new ScheduledProcessLogFile("RA_" + plant.getCode() + "_" + pdaCode + "_", new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()),
                null, 0, -1L, ScheduledProcessLogFile.LOG_DESTINATION_FILE, folder);
        write("User " + username + ", " + calledFromDialog + ", " + webServiceFunctionName, 1);
    }

    private static String level(int priority) {
        switch (priority) {
        case 2:
            return "WARNING";
        case 3:
            return "ERROR";
        case 5:
            return "DEBUG";
        // Priority 1, and any unlisted value such as 4, falls through to INFO.
        default:
            return "INFO";
        }
    }

    public void write(String msg, int priority) {
        try {
            // A line reads time, level and text, for example 14:05:09 WARNING text for priority 2.
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // must not be shared.
            log.addMessageLinePlusNewLine(new SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + level(priority) + " " + msg);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Route assistant log");
        }
    }

    public void close() {
        try {
            log.end();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Route assistant log");
        }
    }
}
