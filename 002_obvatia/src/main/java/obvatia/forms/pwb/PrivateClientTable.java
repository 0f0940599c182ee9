/*
 * Specializes the client table for private persons: it names the department condition, makes empty
 * ClientPrivatePerson objects and loads the rows from the application server's PWB manager with
 * the selection criteria given.
 */
package obvatia.forms.pwb;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * The active private persons (clients served at a distribution point of the departments) of the
 * customer chosen in the client screen, all of them or those of one department.
 */
public class PrivateClientTable extends ClientTable {

    public PrivateClientTable(Frame parentFrame) {
        super(parentFrame);
    }

    protected String getDepartmentCondition() {
        return "cppdepartment";
    }

    protected Client newClient() {
        return new ClientPrivatePerson();
    }

    /**
     * The criteria are passed on unchanged, together with the flag true.
     */
    protected ArrayList loadClients(SelectionCriteria sc) throws Exception {
        return ProxyAppServer.getInstance().getPWBMgr().getAllClientPrivatePersons(sc, true);
    }
}
