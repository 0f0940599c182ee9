/*
 * Keeps the orders of a run in one list that lives as long as the object. Its lines go to log4j:
 * plain messages at info level, and error lines at error level with the exception's stack trace.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Log of a Linen Assistant processing run: the internet orders the run handles and the lines it
 * writes about them.
 */
public class LALogFile {
    private static final Logger logger = Logger.getLogger(LALogFile.class);

    private final ArrayList orderList = new ArrayList();

    /**
     * The internet orders of the run; callers add to it and look orders up in it.
     */
    public ArrayList getOrderList() {
        return orderList;
    }

    public void write(String message) {
        logger.info(message);
    }

    /**
     * A line about an error of the run, with the exception that caused it.
     */
    public void write(Exception e, String message) {
        logger.error(message, e);
    }
}
