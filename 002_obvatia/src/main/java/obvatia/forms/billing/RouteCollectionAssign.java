/*
 * Lets the user pick one workstation and writes it as the collect workstation of a set of route
 * controls given by ID. The constructor loads all workstations into the combo model, then
 * preselects the workstation already set on the first route control that has one. OK reloads the
 * route controls from the billing manager, sets the chosen workstation on each (null clears it)
 * and updates them one at a time. The dialog closes only when every update succeeds.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Assigns route controls to the workstation (work spot) where their route is collected: the
 * workstation chosen becomes the collect workstation of each route control; choosing none clears
 * it.
 */
public class RouteCollectionAssign extends JDialog {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

    /** IDs (Long) of the route controls */
    private ArrayList routeControlIDs;
    private JABSComboBox cmbWorkstation;
    private WorkstationModel workstationModel = new WorkstationModel();

    public RouteCollectionAssign(Frame owner, String title, boolean modal, ArrayList routeControlIDs) {
        super(owner, title, modal);
        this.routeControlIDs = routeControlIDs;
        try {
            // A null criteria asks for all workstations.
            ArrayList workstations = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(null, Workstation.class);
            workstationModel.setDataArray(workstations != null ? workstations : new ArrayList());
        } catch (Exception e) {
            // On failure the combo stays empty, but the dialog is still built.
            ExceptionHandler.handle(e);
        }
        cmbWorkstation = new JABSComboBox(workstationModel);
        // Must come after the combo and its model are filled, because the lookup searches the
        // loaded rows.
        selectCurrentWorkstation();

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel(res.getString("lblCollectWorkstation")));
        fields.add(cmbWorkstation);
        JButton btnOk = new JButton(res.getString("btnOk"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // dispose runs only when actionAssign reports success, so after a failure the
                // dialog stays up with the chosen workstation.
                if (actionAssign()) {
                    dispose();
                }
            }
        });
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private ArrayList loadRouteControls() throws Exception {
        // Fetched from the server on each call, so both the preselection and the assignment work
        // on current route controls rather than on objects kept by the dialog.
        ArrayList rcs = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(routeControlIDs);
        return rcs != null ? rcs : new ArrayList();
    }

    /** Shows the workstation of the first route control that has one. */
    private void selectCurrentWorkstation() {
        try {
            for (Iterator it = loadRouteControls().iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                if (rc.getCollectWorkstation() != null) {
                    // The workstation is matched by ID against the loaded list; one that is not in
                    // the list gives a negative row, and the combo selection is cleared.
                    int row = workstationModel.getIndexOf(rc.getCollectWorkstation().getID());
                    cmbWorkstation.setSelectedItem(row >= 0 ? workstationModel.getObjectAt(row) : null);
                    // Only the first route control with a workstation counts; later ones, even
                    // with a different workstation, are not shown.
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    private boolean actionAssign() {
        // No selection gives null, which clears the collect workstation of every route control.
        Workstation ws = (Workstation) cmbWorkstation.getSelectedItem();
        try {
            for (Iterator it = loadRouteControls().iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                rc.setCollectWorkstation(ws);
                // Each route control is updated in its own call; if one fails, the loop stops, and
                // those before it have already been sent.
                ProxyAppServer.getInstance().getBillingMgr().updateRouteControl(rc);
            }
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            // The user sees a message besides the handled exception, and false keeps the dialog
            // open.
            JOptionPane.showMessageDialog(this, res.getString("msgCannotAssign"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Code and description of the workstations. */
    static class WorkstationModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Workstation ws = (Workstation) getObjectAt(row);
            if (ws == null) {
                return null;
            }
            // Column 0 is the code; every other column is the description.
            return column == 0 ? ws.getCode() : ws.getDescription();
        }
    }
}
