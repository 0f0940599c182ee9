/*
 * Makes a customer search field that finds only active customers flagged as debtors, by setting
 * both filters when it is built.
 */
package obvatia.forms.customer;

/**
 * Search field of the customer that pays the invoices of another customer: only active debtors
 * are found.
 */
public class JABSPayByCustomerSearchField extends JABSCustomerSearchField {

    public JABSPayByCustomerSearchField() {
        super();
        setSearchForDebtor(true);
        setFilterForActive(true);
    }
}
