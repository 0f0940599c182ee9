/*
 * Fills a combo box with invoice line types in two steps. refresh fetches every type assigned to a
 * plant and keeps it in allLineTypes, and refreshForAcceptedTypes copies the types that are
 * accepted into the combo model. A change made with setAcceptedLineTypes takes effect only on the
 * next refresh or refreshForAcceptedTypes. The second of these filters the kept list again without
 * calling the server.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.plant.Plant;
import obvatia.models.billing.InvoiceLineTypeComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of the invoice line types of a plant; it can be narrowed to the accepted line types
 * (InvoiceLineType.getType()).
 */
public class InvoiceLineTypeComboBox extends JABSComboBox {

    private InvoiceLineTypeComboModel cmbModel;

    /** The line types of the plant as last loaded; refreshForAcceptedTypes filters these. */
    private ArrayList allLineTypes = new ArrayList();

    /** The types (InvoiceLineType.getType()) the box shows; null shows every type. */
    private int[] acceptedLineTypes;

    private InvoiceLineTypeComboBox(InvoiceLineTypeComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; refresh loads them. */
    public static InvoiceLineTypeComboBox createComboBox() {
        return new InvoiceLineTypeComboBox(new InvoiceLineTypeComboModel());
    }

    public void setAcceptedLineTypes(int[] acceptedLineTypes) {
        this.acceptedLineTypes = acceptedLineTypes;
    }

    /** Loads the invoice line types assigned to the plant and shows the accepted ones. */
    public void refresh(Plant plant) {
        try {
            ArrayList types = ProxyAppServer.getInstance().getBillingMgr().getAllInvoiceLineTypeChildPerPlant(null, plant.getID(), 0, 0, 0);
            // A null answer from the server is kept as an empty list, so the filter loop never
            // meets null.
            allLineTypes = types != null ? types : new ArrayList();
        } catch (Exception ex) {
            // On a failed load the error is reported and the list is emptied, so the box shows no
            // rows instead of the types of the previous plant.
            ExceptionHandler.handle(ex);
            allLineTypes = new ArrayList();
        }
        refreshForAcceptedTypes();
    }

    /** Shows, of the types last loaded, those whose type is accepted. */
    public void refreshForAcceptedTypes() {
        ArrayList shown = new ArrayList();
        for (Iterator it = allLineTypes.iterator(); it.hasNext();) {
            InvoiceLineType ilt = (InvoiceLineType) it.next();
            if (isAccepted(ilt.getType())) {
                shown.add(ilt);
            }
        }
        cmbModel.setDataArray(shown);
    }

    /**
     * Linear search of the accepted types. An empty array accepts nothing, unlike null, which
     * accepts everything. Example: accepted {1, 3} keeps types 1 and 3 and drops type 2.
     */
    private boolean isAccepted(int type) {
        if (acceptedLineTypes == null) {
            return true;
        }
        for (int i = 0; i < acceptedLineTypes.length; i++) {
            if (acceptedLineTypes[i] == type) {
                return true;
            }
        }
        return false;
    }
}
