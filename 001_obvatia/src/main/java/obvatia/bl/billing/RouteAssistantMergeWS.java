/*
 * Updates an invoice after route assistant changes. It loads the invoice lines if they are not in
 * memory. If the plant has a tax line type, it refreshes the tax lines of every taxed line that
 * has a line type other than 18. In every case it then recalculates the header amounts through
 * pdInvoiceHeader.
 */
package obvatia.bl.billing;

import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

/**
 * Merges what the route assistant changed on an invoice into the invoice: after the adjusted lines
 * are stored, the tax lines of the taxed lines and the header totals are brought up to date.
 */
public class RouteAssistantMergeWS extends MethodObject {
    private final Session session;
    private final Plant plant;

    private transient IPDInvoiceHeader pdInvoiceHeader;

    public RouteAssistantMergeWS(Session session, Plant plant) {
        super();
        this.session = session;
        this.plant = plant;
    }

    public void updateTaxes(Transaction trans, InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance) throws ServerArchipelException {
        // Lines are loaded only when the header holds none. A list that is already set, even an
        // empty one, is used as it is.
        if (invoiceHeader.getInvoiceLines() == null) {
            pdInvoiceHeader.load(trans, invoiceHeader);
        }
        // The null check is repeated because the load may still leave the header without lines.
        if (invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans) && invoiceHeader.getInvoiceLines() != null) {
            // The loop runs over a copy, so it is not disturbed if the tax update changes the
            // invoice's own list.
            ArrayList lines = new ArrayList(invoiceHeader.getInvoiceLines());
            for (Object o : lines) {
                InvoiceLine line = (InvoiceLine) o;
                if (line.getTaxGroup() != null && line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() != 18) {
                    invoiceManualMaintenance.updateTaxGroupLines(trans, line, true, true);
                }
            }
        }
        // The header amounts are recalculated even when the plant has no tax line type or the
        // invoice has no lines.
        pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceHeader, true, true, true, false);
    }
}
