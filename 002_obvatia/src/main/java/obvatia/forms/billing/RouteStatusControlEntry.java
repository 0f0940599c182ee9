/*
 * Holds the route status control table together with the application frame it is shown in, so both
 * can travel as one object; the constructor sets the values once, and afterwards they are only
 * read.
 */
package obvatia.forms.billing;

import javax.swing.JFrame;

/**
 * The entry of the route status control screen: the screen (RouteStatusControlTable) and the
 * application frame it is shown in.
 */
public class RouteStatusControlEntry {

    private JFrame applicationFrame;
    private RouteStatusControlTable routeStatusControlTable;

    public RouteStatusControlEntry(RouteStatusControlTable routeStatusControlTable, JFrame applicationFrame) {
        this.routeStatusControlTable = routeStatusControlTable;
        this.applicationFrame = applicationFrame;
    }

    public JFrame getApplicationFrame() {
        return applicationFrame;
    }

    public RouteStatusControlTable getRouteStatusControlTable() {
        return routeStatusControlTable;
    }
}
