/*
 * Persistent entity holding two integer codes, an appendix type and a report type, with plain
 * accessors. The no-argument constructor builds a new object, and the ID constructor builds one
 * for a known ID. Unset codes default to 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * InvoiceAppendix entity.
 */
public class InvoiceAppendix extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private int invoiceAppendixType;
    private int reportType;

    public InvoiceAppendix() {
        super();
    }

    public InvoiceAppendix(long id) {
        super(id);
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }
}
