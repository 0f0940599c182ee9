package obvatia.bl.billing;

import obvatia.bl.session.Session;

/**
 * The procedures around the payment references (accept giro) of invoices, for the session's
 * business unit. The consolidated invoice generator makes one per run.
 */
public class AcceptGiroReferenceProcedures {
    private final Session session;

    public AcceptGiroReferenceProcedures(Session session) {
        this.session = session;
    }
}
