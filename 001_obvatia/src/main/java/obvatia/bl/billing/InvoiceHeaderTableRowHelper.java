/*
 * Turns one invoice header into a list of table cells in a fixed order, with optional columns
 * switched on by flags. Three flags are fixed at construction. The paid-amount flag is set
 * afterwards through its setter, so it must be set before rows are mapped. Because columns come
 * and go with the flags, the position of every later cell shifts. With no flags the row has 11
 * cells and the currency code is at index 10. With the client shown and settlement active it has
 * 14 cells and the currency code is at index 13.
 */
package obvatia.bl.billing;

import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.util.IPOTableRowHelper;

/**
 * The row of an invoice header in the invoice tables: key, invoice number, invoice date, period,
 * customer number and name, client (for client invoices), status, amounts; the pay-this amount only
 * when settlement is active, the paid amount only when it is shown, the underuse amount only when
 * underuse is invoiced per week.
 */
public class InvoiceHeaderTableRowHelper implements IPOTableRowHelper {
    private final Language language;
    private final boolean settlementActive;
    private final boolean showClient;
    private final boolean underusePerWeek;
    /**
     * False unless setShowPAIDAMOUNT is called, so by default the cash-collected column is left
     * out.
     */
    private boolean showPAIDAMOUNT;

    public InvoiceHeaderTableRowHelper(AppServer appServer, Language language, boolean settlementActive, Plant plant, boolean showClient,
            boolean underusePerWeek) {
        this.language = language;
        this.settlementActive = settlementActive;
        this.showClient = showClient;
        this.underusePerWeek = underusePerWeek;
    }

    public void setShowPAIDAMOUNT(boolean showPAIDAMOUNT) {
        this.showPAIDAMOUNT = showPAIDAMOUNT;
    }

    /**
     * Throws ClassCastException if po is not an InvoiceHeader. A missing customer, client, status
     * or currency still adds a null cell, so every later column keeps its position.
     */
    public ArrayList mapObjectToRow(PersistentObject po) {
        InvoiceHeader ih = (InvoiceHeader) po;
        ArrayList row = new ArrayList();
        row.add(Long.valueOf(ih.getID()));
        row.add(Long.valueOf(ih.getInvoiceNumber()));
        row.add(ih.getInvoiceDate());
        row.add(ih.getStartDate());
        row.add(ih.getEndDate());
        row.add(ih.getCustomer() == null ? null : Long.valueOf(ih.getCustomer().getNumber()));
        row.add(ih.getCustomer() == null ? null : ih.getCustomer().getName());
        if (showClient) {
            InvoiceHeaderClient client = ih.getInvoiceHeaderClient();
            // Both the header's client record and the Client inside it may be null, and either one
            // yields a null cell instead of an exception.
            row.add(client == null || client.getClient() == null ? null : Long.valueOf(client.getClient().getClientNumber()));
            row.add(client == null || client.getClient() == null ? null : client.getClient().getName());
        }
        if (ih.getStatus() == null) {
            row.add(null);
        } else {
            // Uses the status text for the given language. When there is none for that language,
            // it falls back to the status's own description.
            DescriptionObject d = ih.getStatus().getDescription(language);
            row.add(d != null ? d.getDescription() : ih.getStatus().getDescription());
        }
        row.add(Double.valueOf(ih.getTotalAmountExclVAT()));
        row.add(Double.valueOf(ih.getPreBilledAmount()));
        if (settlementActive) {
            row.add(Double.valueOf(ih.getPayThisAmount()));
        }
        if (showPAIDAMOUNT) {
            row.add(Double.valueOf(ih.getCashCollected()));
        }
        if (underusePerWeek) {
            row.add(Double.valueOf(ih.getUnderUseAmount()));
        }
        row.add(ih.getCurrency() == null ? null : ih.getCurrency().getCode());
        return row;
    }
}
