/*
 * Soil ticket printer that uses SOILTICKETS_HUE both as the prefix given to the base printer and
 * as the file name prefix of printSoilTicket; the layout is inherited.
 */
package obvatia.bl.billing;

import obvatia.bl.session.Session;

/**
 * Prints soil tickets to a text file like the default printer, in the file of the company's layout.
 */
public class PrintSoilTicketToTextFileHUE extends PrintSoilTicketToTextFile {

    public PrintSoilTicketToTextFileHUE(Session session) {
        super(session, "SOILTICKETS_HUE");
    }

    @Override
    protected String soilTicketPrefix() {
        return "SOILTICKETS_HUE";
    }
}
