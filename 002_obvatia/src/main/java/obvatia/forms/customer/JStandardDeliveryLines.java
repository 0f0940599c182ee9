/*
 * Shows the standard delivery lines of one product list line per consumption point in a table and
 * writes back the ones the user changed. setCurrentObject loads the lines from the contract
 * manager and refills the table. store ends any cell edit and updates each line flagged 'U', and
 * an update is reported to the product list line screen given by setPlpcPresentation. The table
 * comes from getSdlPerPLPDPTable, which subclasses can override to supply their own.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.models.customer.SDLPerPLPDPTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The standard delivery quantities of a product list line (the current object) per consumption
 * point. Saving stores the lines whose quantities were changed.
 */
public class JStandardDeliveryLines extends JABSPresentationObject {

    private boolean editable;
    private SDLPerPLPDPTable sdlTable;
    private Customer customer;
    private JABSPresentationObject plpcPresentation;

    public JStandardDeliveryLines(boolean editable) {
        super();
        this.editable = editable;
    }

    /** Runs from the base constructor: the table is made by getSdlPerPLPDPTable. */
    protected void jbInit() {
        // sdlTable has no field initializer, so the table assigned here is kept even when this
        // runs during the base constructor.
        sdlTable = getSdlPerPLPDPTable();
        setLayout(new BorderLayout());
        add(sdlTable, BorderLayout.CENTER);
    }

    /** The table of the lines (screens give their own). */
    public SDLPerPLPDPTable getSdlPerPLPDPTable() {
        return new SDLPerPLPDPTable(true);
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setPlpcPresentation(JABSPresentationObject plpcPresentation) {
        this.plpcPresentation = plpcPresentation;
    }

    /** The product list line whose lines are shown; they are read at once. */
    public void setCurrentObject(PersistentObject po) {
        super.setCurrentObject(po);
        ArrayList lines = null;
        // An unsaved object (ID 0 or less), a null object or a failed load all leave lines null,
        // which becomes an empty table.
        if (po != null && po.getID() > 0) {
            try {
                lines = ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForPLPC(po.getID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        // Cells are editable only when the screen was built editable and the user's access level
        // is 0.
        if (sdlTable.getTableModel() instanceof SDLPerPLPDPTableModel) {
            ((SDLPerPLPDPTableModel) sdlTable.getTableModel()).setEditable(editable && getAccessLevel() == 0);
        }
        sdlTable.populateRows(lines == null ? new ArrayList() : lines);
    }

    public void stopEditing() {
        sdlTable.stopEditing();
    }

    /** Stores the changed lines. */
    public void store() throws Exception {
        stopEditing();
        ArrayList lines = sdlTable.getTableModel().getDataArray();
        boolean changed = false;
        for (Iterator it = lines.iterator(); it.hasNext();) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
            // Only saved lines (ID > 0) marked 'U' are updated. Resetting the flag to ' ' keeps a
            // second store from sending them again. If an update throws, the lines before it are
            // already stored and the product list line screen is not told.
            if (sdl.getDbFlag() == 'U' && sdl.getID() > 0) {
                ProxyAppServer.getInstance().getContractMgr().genericUpdate(sdl);
                sdl.setDbFlag(' ');
                changed = true;
            }
        }
        if (changed && plpcPresentation != null) {
            plpcPresentation.setSomethingChanged(true);
        }
    }

    protected void mapObjectToScreen(PersistentObject po) {
    }

    protected void mapScreenToObject(PersistentObject po) {
    }
}
