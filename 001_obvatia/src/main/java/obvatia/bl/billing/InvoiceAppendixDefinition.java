/*
 * Persistent entity that stores a customer code and a module name as plain strings, with no
 * checks. The ID constructor builds an object for a known ID, and the strings stay null until they
 * are set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * InvoiceAppendixDefinition entity.
 */
public class InvoiceAppendixDefinition extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String customerCode;
    private String module;

    public InvoiceAppendixDefinition() {
        super();
    }

    public InvoiceAppendixDefinition(long id) {
        super(id);
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
