/*
 * Panel for entering soil counts of one route control, one soil ticket at a time. On construction
 * it asks the billing manager for the ticket IDs of the route control, loads each ticket
 * separately and fills a combo box with them. Selecting a ticket hands it to a
 * SoilTicketLinesTable. Saving copies the table's lines back into the selected ticket, attaches
 * the route control and sends the ticket to the server for processing. actionDestroy empties both
 * the table and the combo.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Soil count entry of a route control: the soil tickets of the route's customers, one at a time,
 * with their lines; the counts typed are processed on the server per ticket.
 */
public class SoilCountEntryForm extends JPanel {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("SoilCountEntry_Res");

    private RouteControl routeControl;

    private JABSComboBox cmbSoilTicket;
    private SoilTicketModel soilTicketModel = new SoilTicketModel();
    private SoilTicketLinesTable linesTable;
    private JButton btnSave;

    public SoilCountEntryForm(RouteControl routeControl, int accessLevel, JFrame frame) {
        this.routeControl = routeControl;
        // The combo's rows are the SoilTicket objects held by soilTicketModel, so getSelectedItem
        // returns a ticket.
        cmbSoilTicket = new JABSComboBox(soilTicketModel);
        cmbSoilTicket.setPreferredSize(new Dimension(300, 21));
        // Fires on every selection change, including the one loadSoilTickets makes, so the table
        // always follows the combo.
        cmbSoilTicket.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSoilTicket();
            }
        });
        // No parent presentation object; 32 goes to JABSTablePanel as its configuration, and true
        // marks the table as one for soil tickets.
        linesTable = new SoilTicketLinesTable(null, 32, true);
        linesTable.setAccessLevel(accessLevel);
        linesTable.setPreferredSize(new Dimension(800, 400));
        btnSave = new JButton(res.getString("btnSave"));
        // Saving is allowed only at access level 0.
        btnSave.setEnabled(accessLevel == 0);
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionSave();
            }
        });
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
        header.add(new JLabel(res.getString("lblSoilTicket")));
        header.add(cmbSoilTicket);
        header.add(btnSave);
        setLayout(new BorderLayout());
        add(header, BorderLayout.NORTH);
        add(linesTable, BorderLayout.CENTER);
        // Must run after the listener and the table exist, since selecting the first ticket calls
        // showSoilTicket, which writes to linesTable.
        loadSoilTickets();
    }

    /** Loads the soil tickets of the route control. */
    private void loadSoilTickets() {
        ArrayList tickets = new ArrayList();
        try {
            ArrayList rcs = new ArrayList();
            // The service takes a list of route controls; a one-element list asks for this route
            // control's tickets only.
            rcs.add(routeControl);
            ArrayList ids = ProxyAppServer.getInstance().getBillingMgr().getSoilTicketIDsForRouteControls(rcs);
            if (ids != null) {
                for (Iterator it = ids.iterator(); it.hasNext();) {
                    // IDs are read as Number, so any numeric type the server returns works; each
                    // ticket costs one genericLoad call.
                    SoilTicket ticket = (SoilTicket) ProxyAppServer.getInstance().getBillingMgr().genericLoad(((Number) it.next()).longValue(), SoilTicket.class);
                    if (ticket != null) {
                        tickets.add(ticket);
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way keeps the tickets loaded before it, and those still fill the
            // combo.
            ExceptionHandler.handle(e);
        }
        // Runs even after an error, so the combo never keeps tickets of an earlier load.
        soilTicketModel.setDataArray(tickets);
        // With no tickets nothing gets selected, and showSoilTicket then clears the table by
        // passing null.
        if (!tickets.isEmpty()) {
            cmbSoilTicket.setSelectedItem(tickets.get(0));
        }
        // Called directly as well, so the empty case, where no selection is made, still resets the
        // table.
        showSoilTicket();
    }

    private void showSoilTicket() {
        SoilTicket ticket = (SoilTicket) cmbSoilTicket.getSelectedItem();
        // The table shows a header's soil lines. A ticket with no soil lines but with ticket lines
        // gets the ticket lines copied in: for example, 0 soil lines and 5 ticket lines makes the
        // table show those 5.
        if (ticket != null && ticket.getAllSoilLines().isEmpty() && ticket.getAllSoilTicketsLines() != null) {
            ticket.setAllSoilLines(ticket.getAllSoilTicketsLines());
        }
        linesTable.setSoilHeader(ticket);
    }

    /** Processes the counts of the ticket shown on the server. */
    private void actionSave() {
        // Stops any open cell edit before the lines are read from the model.
        linesTable.cancelEditing();
        SoilTicket ticket = (SoilTicket) cmbSoilTicket.getSelectedItem();
        if (ticket == null) {
            return;
        }
        try {
            // The table's current lines become the ticket lines that go to the server.
            ticket.setAllSoilTicketsLines(linesTable.getTableModel().getDataArray());
            // the server moves the route control's soil count status on from the status it is given
            ticket.setRouteControl(routeControl);
            ProxyAppServer.getInstance().getBillingMgr().processCompleteSoilTicket(routeControl.getID(), ticket);
            // The change flag is cleared only after the server call returned; on an exception the
            // table stays marked changed.
            linesTable.setSomethingChanged(false);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /** Releases the form. */
    public void actionDestroy() {
        linesTable.setSoilHeader(null);
        // An empty list rather than null, so the combo's model never holds null.
        soilTicketModel.setDataArray(new ArrayList());
    }

    /** The soil tickets: customer and ticket number. */
    static class SoilTicketModel extends ABSPOTableModel {

        public int getColumnCount() {
            // Column 0 is the customer number, column 1 the customer name.
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            SoilTicket ticket = (SoilTicket) getObjectAt(row);
            if (ticket == null) {
                return null;
            }
            if (column == 0) {
                // The number is turned into a String to match getColumnClass; a ticket without a
                // customer shows empty cells.
                return ticket.getCustomer() == null ? null : String.valueOf(ticket.getCustomer().getNumber());
            }
            return ticket.getCustomer() == null ? null : ticket.getCustomer().getName();
        }
    }
}
