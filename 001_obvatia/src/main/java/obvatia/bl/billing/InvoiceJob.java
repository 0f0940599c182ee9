package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * InvoiceJob entity.
 */
public class InvoiceJob extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private String emailAddressSummary;
    private int invoiceType;

    public InvoiceJob() {
        super();
    }

    public InvoiceJob(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddressSummary() {
        return emailAddressSummary;
    }

    public void setEmailAddressSummary(String emailAddressSummary) {
        this.emailAddressSummary = emailAddressSummary;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }
}
