package obvatia.forms.customer;

/**
 * The actions of the customer screen between its fields (JCustomerBasic) and its layout
 * (JCustomer).
 */
public abstract class JCustomerAction extends JCustomerBasic {
}
