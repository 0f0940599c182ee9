/*
 * Lists the clients found by the client dashboard. Each load ignores the criteria it is given and
 * asks the dashboard for criteria built from its filters, then queries the PWB manager's
 * switchboard collection. Column 5 of the client search model is replaced by the department's
 * description. Rows are not edited or deleted here, and subclasses can make the panel read-only
 * through canChangeRecords.
 */
package obvatia.forms.pwb;

import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.models.pwb.ClientTableModelForSearch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.Collection;

/**
 * The clients found by the client dashboard: the conditions come from its filters (business unit,
 * customer and its function, department, search field, active clients, flag).
 */
public class ClientDashBoardTable extends JABSTablePanel {

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

    protected JClientDashBoard dashBoard;

    public ClientDashBoardTable(JClientDashBoard dashBoard) {
        // The panel offers the show-columns, print and refresh buttons, so refresh re-reads the
        // dashboard filters.
        super(true, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        this.dashBoard = dashBoard;
        setParentPresentationObject(dashBoard);
        setDelFromDatabase(false);
        setTitle(res.getString("Clients"));
    }

    /** Whether the rows may be changed from here (the dashboard decides). */
    protected boolean canChangeRecords() {
        // Hook for subclasses; returning false makes setAccessLevel pass 1 in place of the
        // requested level.
        return true;
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(canChangeRecords() ? accessLevel : 1);
    }

    /** The clients that match the filters of the dashboard. */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // The conditions argument is not used; the dashboard's current filters always decide the
        // rows.
        return ProxyAppServer.getInstance().getPWBMgr().getCollectionForSwitchBoard(dashBoard.createSelectionCriteriaFromFilters());
    }

    protected IABSTableModel initTableModel() {
        // the dashboard's query loads the department's description, not its number
        return new ClientTableModelForSearch() {
            public Class getColumnClass(int column) {
                // Column 5 holds text, because it shows the department's description.
                return column == 5 ? String.class : super.getColumnClass(column);
            }

            public Object getValueAt(int row, int column) {
                Object o = getObjectAt(row);
                if (column == 5 && o instanceof ClientResident) {
                    DepartmentRoom room = ((ClientResident) o).getDepartmentRoom();
                    return room == null || room.getDepartment() == null ? null : room.getDepartment().getDescription();
                }
                // For rows that are not ClientResident objects column 5 stays empty, and every
                // other column comes from the search model.
                return column == 5 ? null : super.getValueAt(row, column);
            }
        };
    }

    /** The clients are maintained in the client screen. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }
}
