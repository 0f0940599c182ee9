/*
 * Adds nothing to PrintSoilTicketToTextFile; the default print is that class's behaviour, bound to
 * the session.
 */
package obvatia.bl.billing;

import obvatia.bl.session.Session;

/**
 * Prints the soil tickets of the companies without a text layout of their own: the default soil
 * ticket print.
 */
public class SoilTicketReportGenerator extends PrintSoilTicketToTextFile {

    public SoilTicketReportGenerator(Session session) {
        super(session);
    }
}
